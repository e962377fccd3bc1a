// Stand-in for the shared tax library's tax item: what the application reads of a sitbs_taxitem row.
package kd.sit.sitbp.common.entity;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

public class TaxItemEntity implements Serializable {

    private Long id;
    private String number;
    private String name;

    /** Fills the entity from a sitbs_taxitem row. */
    public TaxItemEntity(DynamicObject row) {
        this.id = row.getLong("id");
        this.number = row.getString("number");
        this.name = row.getString("name");
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
