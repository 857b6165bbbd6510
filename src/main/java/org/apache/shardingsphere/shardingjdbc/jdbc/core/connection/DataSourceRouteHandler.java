package org.apache.shardingsphere.shardingjdbc.jdbc.core.connection;

/**
 * 数据源路由处理器.
 */
public interface DataSourceRouteHandler {
    /**
     * 当前线程使用的数据源名称
     */
    ThreadLocal<String> DataSourceName = new ThreadLocal<>();
}
