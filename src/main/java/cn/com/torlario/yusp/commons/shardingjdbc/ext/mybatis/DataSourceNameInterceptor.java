/*
 * A MyBatis plugin on StatementHandler.prepare that picks a data source name for each statement
 * before it is prepared. It unwraps plugin proxies, reads the mapped statement id, and stores the
 * chosen name in the thread-local DataSourceRouteHandler.DataSourceName. A matching namespace
 * pattern is checked first, then the out patterns, and otherwise the default applies. After
 * prepare finishes, the name is cleared. setDataSourceRouteDto must be called before the first
 * statement runs, because every lookup reads the DTO.
 */
package cn.com.torlario.yusp.commons.shardingjdbc.ext.mybatis;

import cn.com.torlario.yusp.commons.shardingjdbc.ext.DataSourceRoutePropertiesDto;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.util.Properties;
import java.util.Set;

import org.apache.ibatis.executor.statement.StatementHandler;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Plugin;
import org.apache.ibatis.plugin.Signature;
import org.apache.ibatis.reflection.MetaObject;
import org.apache.ibatis.reflection.SystemMetaObject;
import org.apache.shardingsphere.shardingjdbc.jdbc.core.connection.DataSourceRouteHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.AntPathMatcher;

/**
 * 数据源路由拦截器.
 */
@Intercepts(
        @Signature(
                type = StatementHandler.class,
                method = "prepare",
                args = {Connection.class, Integer.class}
        )
)
public class DataSourceNameInterceptor implements Interceptor {

    private DataSourceRoutePropertiesDto dataSourceRouteDto;

    private AntPathMatcher matcher = new AntPathMatcher();
    protected final Logger log = LoggerFactory.getLogger(this.getClass());

    @Override
    public Object intercept(Invocation invocation) throws Throwable {
        // The handler is unwrapped first so that the delegate.mappedStatement path resolves on the
        // real handler object and not on a plugin proxy.
        MetaObject metaObjectHandler = SystemMetaObject.forObject(realTarget(invocation.getTarget()));
        MappedStatement mappedStatement = (MappedStatement) metaObjectHandler.getValue("delegate.mappedStatement");
        String sqlId = mappedStatement.getId();

        // AntPathMatcher separates on "/", so a dotted id is one segment. For example, pattern
        // "com.example.admin.service.impl.UserServiceImpl.*" matches id
        // "com.example.admin.service.impl.UserServiceImpl.findById".
        String dataSourceName = namespaceDataSourceName(sqlId);
        if (null != dataSourceName) {
            DataSourceRouteHandler.DataSourceName.set(dataSourceName);
        } else {
            // A statement matching an out pattern gets an explicit null, so it is not sent to the
            // default data source.
            if (isSharding(sqlId)) {
                DataSourceRouteHandler.DataSourceName.set(null);
            } else {
                // 使用默认数据源
                DataSourceRouteHandler.DataSourceName.set(dataSourceRouteDto.getDefaultDataSourceName());
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("set dataSourceName [{} -> {}]", sqlId, DataSourceRouteHandler.DataSourceName.get());
        }
        try {
            return invocation.proceed();
        } finally {
            // Cleared once prepare returns or throws so a pooled thread does not carry this name into
            // its next statement.
            DataSourceRouteHandler.DataSourceName.remove();
        }
    }

    /**
     * 是否分表namespace
     */
    private boolean isSharding(String sqlId) {
        // Returns true on the first matching pattern. An empty set gives false.
        Set<String> outs = dataSourceRouteDto.getOut();
        for (String out : outs) {
            if (matcher.match(out, sqlId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 根据sqlId，判断该语句所使用的数据源
     */
    private String namespaceDataSourceName(String sqlId) {
        // Returns the data source of the first pattern that matches in key iteration order, or
        // null when none match.
        Set<String> namespaces = dataSourceRouteDto.getNamespaces().keySet();
        for (String namespace : namespaces) {
            if (matcher.match(namespace, sqlId)) {
                return dataSourceRouteDto.getNamespaces().get(namespace);
            }
        }
        return null;
    }

    @Override
    public Object plugin(Object target) {
        // Plugin.wrap proxies only targets whose type appears in the @Intercepts signature, which
        // here is StatementHandler. Other objects come back unchanged.
        return Plugin.wrap(target, this);
    }

    // No properties are read. The routing DTO arrives only through its setter.
    @Override
    public void setProperties(Properties properties) {

    }

    /**
     * 通过Plugin.wrap生成的代理对象
     * 只有通过MetaObject才能获取真实的对象
     */
    public static <T> T realTarget(Object target) {
        // An object that is not a JDK proxy is the real target, and the recursion stops here.
        if (Proxy.isProxyClass(target.getClass())) {
            // The proxy's invocation handler (got through the public getter: JDK 16+ refuses
            // reflection on Proxy.h) holds the wrapped object in target; recursion peels nested
            // plugin layers.
            MetaObject metaObject = SystemMetaObject.forObject(Proxy.getInvocationHandler(target));
            return realTarget(metaObject.getValue("target"));
        }
        // The cast is unchecked, so a wrong T fails with ClassCastException at the caller.
        return (T) target;
    }

    public DataSourceRoutePropertiesDto getDataSourceRouteDto() {
        return dataSourceRouteDto;
    }

    // Must be set before any statement is prepared. Otherwise intercept fails with
    // NullPointerException when it reads the DTO.
    public void setDataSourceRouteDto(DataSourceRoutePropertiesDto dataSourceRouteDto) {
        this.dataSourceRouteDto = dataSourceRouteDto;
    }
}
