// Stand-in for the shared tax library's tax item.
package kd.sit.sitbp.common.entity;

import java.io.Serializable;

public class TaxItemEntity implements Serializable {

    private Long id;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
