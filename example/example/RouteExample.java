/*
 * Builds a MyBatis session on a connection that sends each call to ds0, ds1 or sharding, depending
 * on the name in DataSourceRouteHandler.DataSourceName. It registers DataSourceNameInterceptor
 * with the given route rules. main then runs every NameMapper statement and prints which database
 * answered. open adds any extra interceptors before the router and narrows the local cache to
 * single statements. It gives each database its own in-memory H2 table holding that database's
 * name.
 */
package example;

import cn.com.torlario.yusp.commons.shardingjdbc.ext.DataSourceRoutePropertiesDto;
import cn.com.torlario.yusp.commons.shardingjdbc.ext.mybatis.DataSourceNameInterceptor;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.LocalCacheScope;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.shardingsphere.shardingjdbc.jdbc.core.connection.RoutingConnection;

/**
 * Start: runs one statement per route through MyBatis and the interceptor, and prints who answered.
 */
public class RouteExample {

    /**
     * Pattern matches like these route, in the tests, user to ds1, order to sharding and anything
     * else to the default ds0.
     */
    public static void main(String[] args) throws SQLException {
        DataSourceRoutePropertiesDto rules = new DataSourceRoutePropertiesDto();
        rules.setDefaultDataSourceName("ds0");
        rules.addNameSpace("example.NameMapper.user*", "ds1");
        rules.addOut("example.NameMapper.order*");
        try (SqlSession session = open(rules)) {
            for (String method : new String[]{"user", "order", "other"}) {
                // The statement id is the interface's full name plus the method, for example
                // example.NameMapper.user, and that is the text the route patterns are written
                // against.
                String id = NameMapper.class.getName() + "." + method;
                System.out.println(id + " -> " + session.selectOne(id));
            }
        }
    }

    /**
     * Opens a session on databases ds0, ds1 and sharding. The interceptors given are registered
     * before the router, so the router's target is their proxy.
     */
    public static SqlSession open(DataSourceRoutePropertiesDto rules, Interceptor... inner) throws SQLException {
        DataSourceNameInterceptor router = new DataSourceNameInterceptor();
        router.setDataSourceRouteDto(rules);
        Configuration configuration = new Configuration();
        for (Interceptor interceptor : inner) {
            configuration.addInterceptor(interceptor);
        }
        // MyBatis wraps the target once per interceptor, in registration order, so the router
        // registered last is the outermost proxy and its intercept runs first on prepare.
        configuration.addInterceptor(router);
        // A cached result would skip prepare, and so the routing.
        configuration.setLocalCacheScope(LocalCacheScope.STATEMENT);
        configuration.addMapper(NameMapper.class);
        // The keys must be the same names the rules route to, because the connection looks targets
        // up by those names.
        Map<String, Connection> named = new HashMap<>();
        named.put("ds0", database("ds0"));
        named.put("ds1", database("ds1"));
        // The sharding database is used only when no name has been set.
        Connection connection = RoutingConnection.of(named, database("sharding"));
        // The session works directly on this routing connection, so every statement it prepares is
        // dispatched after the interceptor has run.
        return new SqlSessionFactoryBuilder().build(configuration).openSession(connection);
    }

    private static Connection database(String name) throws SQLException {
        // An H2 mem URL with no database name opens a private database for each connection, so the
        // three tables stay separate.
        Connection connection = DriverManager.getConnection("jdbc:h2:mem:");
        try (Statement statement = connection.createStatement()) {
            statement.execute("create table db_name (name varchar(16))");
        }
        try (PreparedStatement insert = connection.prepareStatement("insert into db_name values (?)")) {
            insert.setString(1, name);
            insert.executeUpdate();
        }
        // The connection is left open, because an unnamed in-memory H2 database is discarded once
        // its only connection closes.
        return connection;
    }
}
