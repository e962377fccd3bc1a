// Stand-in for the shared tax library's tax item (a sitbs_taxitem row as a task uses it).
package kd.sit.sitbp.common.entity;

import java.io.Serializable;

public class TaxItemEntity implements Serializable {

    private final Long id;
    private final String number;
    private final String name;

    public TaxItemEntity(Long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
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
