// Stand-in for LitePal's query builder (org.litepal.FluentQuery): a where clause and its bound values.
package org.litepal;

public class FluentQuery {
    private final String[] conditions;

    FluentQuery(String[] conditions) {
        this.conditions = conditions;
    }

    public <T> FindMultiExecutor<T> findAsync(Class<T> modelClass) {
        return new FindMultiExecutor<>(modelClass, conditions);
    }
}
