/*
 * Tests the interceptor end to end: each test opens a session through RouteExample.open, runs one
 * NameMapper statement and checks the returned name, which identifies the database that ran it.
 * rules() sets a default, a namespace and out patterns, so the three statements cover a namespace
 * winning over out, out alone going to sharding, and the fallback default. The other tests check
 * that the routed name is cleared after prepare, that routing still works behind another prepare
 * plugin, and that rules changed after opening apply to the next statement.
 */
package cn.com.torlario.yusp.commons.shardingjdbc.ext.mybatis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cn.com.torlario.yusp.commons.shardingjdbc.ext.DataSourceRoutePropertiesDto;
import example.NameMapper;
import example.RouteExample;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.function.Function;

import org.apache.ibatis.executor.statement.StatementHandler;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Signature;
import org.apache.ibatis.session.SqlSession;
import org.apache.shardingsphere.shardingjdbc.jdbc.core.connection.DataSourceRouteHandler;
import org.junit.Test;

/**
 * Routes statements through MyBatis with the interceptor and checks which database answers.
 */
public class DataSourceNameInterceptorTest {

    /**
     * Its '*' spans a dot, as dots are plain characters.
     */
    private static final String USER = "example.*user";

    /**
     * Default ds0; user statements to ds1, and user and order statements also match an out pattern.
     */
    private static DataSourceRoutePropertiesDto rules() {
        DataSourceRoutePropertiesDto rules = new DataSourceRoutePropertiesDto();
        rules.setDefaultDataSourceName("ds0");
        rules.addNameSpace(USER, "ds1");
        // USER is both a namespace and an out pattern, so namespaceWinsOverOut can show which rule
        // takes precedence.
        rules.addOut(USER);
        rules.addOut("example.NameMapper.order*");
        return rules;
    }

    /**
     * Runs one statement in a session with {@link #rules()} and returns the database that answered.
     */
    private static String route(Function<NameMapper, String> statement) throws SQLException {
        // Every call gets a new session and new H2 databases, so results cannot carry over between
        // tests.
        try (SqlSession session = RouteExample.open(rules())) {
            return statement.apply(session.getMapper(NameMapper.class));
        }
    }

    @Test
    public void namespaceWinsOverOut() throws Exception {
        // The id example.NameMapper.user matches example.*user because the star covers NameMapper.
        // including its dot.
        assertEquals("ds1", route(NameMapper::user));
    }

    @Test
    public void outWithoutNamespaceGoesToSharding() throws Exception {
        // Order matches only an out pattern, so no name is set and the connection falls back to
        // sharding.
        assertEquals("sharding", route(NameMapper::order));
    }

    @Test
    public void otherGoesToDefault() throws Exception {
        // example.NameMapper.other matches no pattern, so the default ds0 is used.
        assertEquals("ds0", route(NameMapper::other));
    }

    @Test
    public void nameClearedAfterPrepare() throws Exception {
        route(NameMapper::user);
        // A name left set would send later statements to ds1 instead of following their own rules.
        assertNull(DataSourceRouteHandler.DataSourceName.get());
    }

    @Test
    public void routesThroughAnotherPlugin() throws Exception {
        // PassThrough is registered before the router, so the router wraps its proxy rather than
        // the plain handler.
        try (SqlSession session = RouteExample.open(rules(), new PassThrough())) {
            assertEquals("ds1", session.getMapper(NameMapper.class).user());
        }
    }

    @Test
    public void laterRulesRouteNextStatement() throws Exception {
        DataSourceRoutePropertiesDto rules = new DataSourceRoutePropertiesDto();
        rules.addNameSpace(USER, "ds0");
        // The later target replaces the earlier one for the same pattern, as the first assertion
        // expects ds1.
        rules.addNameSpace(USER, "ds1");
        try (SqlSession session = RouteExample.open(rules)) {
            assertEquals("ds1", session.getMapper(NameMapper.class).user());
            // The second user() is prepared again only because the cache scope is STATEMENT, and
            // it expects the map edited after opening to be read on that prepare.
            rules.getNamespaces().put(USER, "ds0");
            assertEquals("ds0", session.getMapper(NameMapper.class).user());
        }
    }

    /**
     * Another plug-in on the same method, only to wrap the handler in a proxy.
     */
    @Intercepts(@Signature(type = StatementHandler.class, method = "prepare", args = {Connection.class, Integer.class}))
    public static class PassThrough implements Interceptor {

        @Override
        public Object intercept(Invocation invocation) throws Throwable {
            // Passes the call straight on; it exists only to add a proxy layer.
            return invocation.proceed();
        }
    }
}
