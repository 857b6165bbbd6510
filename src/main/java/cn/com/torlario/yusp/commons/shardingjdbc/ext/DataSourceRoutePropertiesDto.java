/*
 * Holds the routing configuration: a default data source name, a map from namespace patterns to
 * data source names, and a set of patterns for statements that are given no fixed name. The
 * getters hand out the live collections, so callers see later additions.
 */
package cn.com.torlario.yusp.commons.shardingjdbc.ext;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 数据源路由配置.
 * 配置数据源命名空间路由规则，业务实现时可直接将该配置注入
 */
public class DataSourceRoutePropertiesDto {
    /**
     * 默认数据源名称.
     */
    private String defaultDataSourceName;

    /**
     * 命名空间集合.
     *
     *  key：命名空间路由表达式，例如com.example.admin.service.impl.UserServiceImpl.*
     *  value：物理数据源 </br>
     *  每个命名空间就代表着一个sql语句，当mybatis执行sql时，会拦截，判断该语句所使用的数据源
     */
    private Map<String, String> namespaces = new ConcurrentHashMap<>();

    /**
     * 分片namespace集合.
     */
    private Set<String> out = new HashSet<>();

    /**
     * The interceptor walks this map's keys and takes the first pattern that matches. With
     * overlapping patterns, the winner depends on ConcurrentHashMap iteration order, not on
     * insertion order.
     */
    public Map<String, String> getNamespaces() {
        return namespaces;
    }

    /**
     * A repeated pattern replaces its earlier data source. ConcurrentHashMap rejects a null
     * pattern or name with NullPointerException.
     */
    public void addNameSpace(String namespace, String dataSourceName) {
        this.namespaces.put(namespace, dataSourceName);
    }

    public Set<String> getOut() {
        return out;
    }

    /**
     * Adding the same pattern twice keeps one entry.
     */
    public void addOut(String out) {
        this.out.add(out);
    }

    public String getDefaultDataSourceName() {
        return defaultDataSourceName;
    }

    public void setDefaultDataSourceName(String defaultDataSourceName) {
        this.defaultDataSourceName = defaultDataSourceName;
    }
}
