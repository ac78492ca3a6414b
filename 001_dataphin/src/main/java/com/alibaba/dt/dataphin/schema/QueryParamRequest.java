/*
 * A plain holder for one query, turned into the JSON body by ApiClient.buildRequest and resent
 * unchanged with every poll. Each field uses a wrapper or reference type, so null, meaning not
 * set, stays distinct from false, 0 or an empty list.
 */
package com.alibaba.dt.dataphin.schema;

import java.util.List;
import java.util.Map;

/**
 * 服务API的查询请求, 以JSON作为请求body发送。未赋值的字段不出现在JSON中。
 */
public class QueryParamRequest {

    // 查询条件: 字段 -> 值
    private Map<String, Object> conditions;

    // 排序策略
    private List<OrderBy> orderBys;

    // 返回字段
    private List<String> returnFields;

    // 获取数据表元信息时是否使用model cache
    private Boolean useModelCache;

    // 此次执行是否使用缓存中的结果
    private Boolean useResultCache;

    // 分页查询的起始位置
    private Integer pageStart;

    // 分页查询每次查询条数
    private Integer pageSize;

    // 是否保持列名大小写一致
    private Boolean keepColumnCase;

    // 服务版本
    private String apiVersion;

    public Map<String, Object> getConditions() {
        return conditions;
    }

    public void setConditions(Map<String, Object> conditions) {
        // The map is stored as given, not copied, so changes the caller makes before the request
        // is sent appear in the body.
        this.conditions = conditions;
    }

    public List<OrderBy> getOrderBys() {
        return orderBys;
    }

    public void setOrderBys(List<OrderBy> orderBys) {
        // The list is also stored by reference, and its element order is kept in the JSON array.
        this.orderBys = orderBys;
    }

    public List<String> getReturnFields() {
        return returnFields;
    }

    public void setReturnFields(List<String> returnFields) {
        this.returnFields = returnFields;
    }

    public Boolean getUseModelCache() {
        return useModelCache;
    }

    public void setUseModelCache(Boolean useModelCache) {
        this.useModelCache = useModelCache;
    }

    public Boolean getUseResultCache() {
        return useResultCache;
    }

    public void setUseResultCache(Boolean useResultCache) {
        this.useResultCache = useResultCache;
    }

    public Integer getPageStart() {
        return pageStart;
    }

    public void setPageStart(Integer pageStart) {
        // Both paging values are sent as given; the tests pair start 0 with size 2 to get the
        // first two rows of a list API.
        this.pageStart = pageStart;
    }

    public Integer getPageSize() {
        return pageSize;
    }

    public void setPageSize(Integer pageSize) {
        this.pageSize = pageSize;
    }

    public Boolean getKeepColumnCase() {
        return keepColumnCase;
    }

    public void setKeepColumnCase(Boolean keepColumnCase) {
        this.keepColumnCase = keepColumnCase;
    }

    public String getApiVersion() {
        return apiVersion;
    }

    public void setApiVersion(String apiVersion) {
        this.apiVersion = apiVersion;
    }
}
