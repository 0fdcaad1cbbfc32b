/*
 * Supplies ViewPager pages for a list of news creatives, repeating the list LOOPS_COUNT times and
 * mapping each pager position back to a list index by modulo. Each instantiated position gets a
 * new NewsPageFragment that builds its own view. The adapter tracks which page is primary and
 * which one shows a panoramic creative, and keeps at most one panoramic page active. Pages report
 * back through OnNewsPageController, and ready pages are passed on to the OnNewsViewController
 * when one is set. setViewCallback and setAutoAdjustView affect only pages instantiated after they
 * are called.
 */
package com.ixtenix.promo.news.ui.viewpager;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.ixtenix.promo.news.NewsContext;
import com.ixtenix.promo.news.NewsCreativeHandler;
import com.ixtenix.promo.news.NewsInteraction;
import com.ixtenix.promo.news.OnNewsController;
import com.ixtenix.promo.news.OnNewsPageController;
import com.ixtenix.promo.news.OnNewsViewController;
import com.ixtenix.promo.news.ui.NewsPageFragment;

import java.util.List;

public class NewsViewPagerAdapter extends PagerAdapter implements OnNewsPageController {

    public static int LOOPS_COUNT = 500;
    /**
     * Shared by all adapters and reset by every constructor; while it is false, instantiateItem
     * returns null, so it must be set true before the pager asks for pages.
     */
    public static boolean IS_INITIALIZED = false;

    private Activity newsActivity;
    private List<NewsCreativeHandler> listNews;
    private NewsInteraction newsInteraction;
    private NewsContext newsContext;
    private OnNewsController callback;
    private int currVisiblePosition;
    private boolean autoAdjustView;
    private OnNewsViewController viewCallback;

    private NewsPageFragment currVisiblePage;
    private NewsPageFragment currVisiblePanoramicPage;

    public NewsViewPagerAdapter(Activity activity, NewsInteraction newsInteraction, NewsContext newsContext,
                                List<NewsCreativeHandler> creativeHandlers, OnNewsController callback){

        IS_INITIALIZED = false;
        this.newsActivity = activity;
        this.listNews = creativeHandlers;
        this.newsInteraction = newsInteraction;
        this.newsContext = newsContext;
        this.callback = callback;
        // -1 matches no pager position, so the first setPrimaryItem call always gets past its
        // repeat check.
        currVisiblePosition = -1;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        if(!(object instanceof NewsPageFragment)){
            return false;
        }

        return ((NewsPageFragment)object).isViewFromObject(view);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if(!IS_INITIALIZED){
            return null;
        }

        // Example: with 3 items the pager sees 1500 positions, and position 1499 maps to 1499 % 3
        // = 2.
        int realPosition = getRealPosition(position);
        NewsPageFragment newsPage = new NewsPageFragment(newsActivity, newsInteraction, newsContext,
                listNews.get(realPosition), callback);
        // The page callback is attached only if a view callback is already set at this point.
        if(autoAdjustView && viewCallback != null){
            newsPage.setPageCallback(this);
            newsPage.setAutoAdjustView(true);
        }else if (viewCallback != null){
            newsPage.setPageCallback(this);
        }
        newsPage.createView(newsActivity.getLayoutInflater(), container);
        return newsPage;
    }

    @Override
    public int getCount() {
        return (listNews.size() *  LOOPS_COUNT);
    }

    public int getRealPosition(int position){
        // An empty list would make this throw ArithmeticException, though getCount then reports 0
        // positions.
        return position%listNews.size();
    }

    public List<NewsCreativeHandler> getItems(){
        return listNews;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Only the panoramic state is released; the page's view is not removed from the container
        // here.
        if (object == null || !(object instanceof NewsPageFragment))
            return;

        ((NewsPageFragment) object).invalidatePanoramic();
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // ViewPager calls this repeatedly for the same position, so repeats are ignored.
        if (object == null || !(object instanceof NewsPageFragment) || position == currVisiblePosition)
            return;

        // Keeps a single panoramic page active by invalidating the previous one when another page
        // becomes primary.
        if(currVisiblePanoramicPage != null && currVisiblePanoramicPage != object){
            currVisiblePanoramicPage.invalidatePanoramic();
        }

        ((NewsPageFragment)object).setUserVisibleHint(true);
        currVisiblePosition = position;
        currVisiblePage = (NewsPageFragment)object;
        if(autoAdjustView){
            setPrimaryPageReady(currVisiblePage);
        }
    }

    public void setViewCallback(OnNewsViewController callback){
        this.viewCallback = callback;
    }

    @Override
    public void onCreativeSet(NewsPageFragment page) {
        // Creatives that finish on pages other than the primary one are not reported.
        if(page == currVisiblePage){
            setPrimaryPageReady(page);
        }
    }

    @Override
    public void onPanoramicCreativeSet(NewsPageFragment page) {
        if(currVisiblePanoramicPage != null && currVisiblePanoramicPage != page){
            currVisiblePanoramicPage.invalidatePanoramic();
        }
        // A null page clears the tracked panoramic page without notifying the view callback.
        currVisiblePanoramicPage = page;
        if(page != null){
            if(viewCallback != null){
                viewCallback.onPrimaryPage(page);
            }
        }
    }

    private void setPrimaryPageReady(NewsPageFragment page){
        if(page != null){
            if(viewCallback != null){
                viewCallback.onPrimaryPage(page);
            }
        }
    }

    public void setAutoAdjustView(boolean autoAdjust){
        this.autoAdjustView = autoAdjust;
    }

}
