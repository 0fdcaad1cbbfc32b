package com.ixtenix.talkingfriends;

import org.litepal.crud.LitePalSupport;

/**
 * One row of the anti-addiction record: a span of play time in seconds, or a payment in yuan, on a
 * date in yyyyMMdd form.
 */
public class LimitBean extends LitePalSupport {
    /**
     * LitePal maps fields to columns, so renaming a field changes the stored column.
     */
    private String date;
    private int gameTime;
    private int money;

    public int getGameTime() {
        return gameTime;
    }

    public int getMoney() {
        return money;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setGameTime(int gameTime) {
        this.gameTime = gameTime;
    }

    public void setMoney(int money) {
        this.money = money;
    }
}
