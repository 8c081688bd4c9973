package com.soldenor.lcpa.ap.backend.common;

import java.util.List;

/**
 * One page of entities plus the total count as text. The total is "-1" when only the data phase of
 * a two-phase query ran, and the list is empty when only the count phase ran.
 */
public class EntityListPageResult<T> {

    private List<T> list;
    private String total;

    public List<T> getList() {
        return list;
    }

    public void setList(List<T> list) {
        this.list = list;
    }

    public String getTotal() {
        return total;
    }

    public void setTotal(String total) {
        this.total = total;
    }
}
