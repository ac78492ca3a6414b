/*
 * A field name paired with a sort direction, built either empty and then filled by setters, or
 * with both values at once; fastjson writes order into the body as the enum name.
 */
package com.alibaba.dt.dataphin.schema;

/**
 * 排序字段及方向
 */
public class OrderBy {

    public enum Order {
        ASC, DESC
    }

    private String field;

    private Order order;

    public OrderBy() {
    }

    public OrderBy(String field, Order order) {
        this.field = field;
        this.order = order;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public Order getOrder() {
        return order;
    }

    public void setOrder(Order order) {
        this.order = order;
    }
}
