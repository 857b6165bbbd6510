// Stand-in for the host side's sharding connection, a patched sharding-JDBC that is not in this repo.
package org.apache.shardingsphere.shardingjdbc.jdbc.core.connection;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.util.Map;

/**
 * Reads the routed name as the sharding connection does: each call goes to the connection named by
 * {@link DataSourceRouteHandler#DataSourceName}, or to the sharding one when the name is null.
 */
public final class RoutingConnection {

    private RoutingConnection() {
    }

    public static Connection of(Map<String, Connection> named, Connection sharding) {
        return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(),
                new Class<?>[]{Connection.class}, (proxy, method, args) -> {
                    String name = DataSourceRouteHandler.DataSourceName.get();
                    try {
                        return method.invoke(name == null ? sharding : named.get(name), args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
    }
}
