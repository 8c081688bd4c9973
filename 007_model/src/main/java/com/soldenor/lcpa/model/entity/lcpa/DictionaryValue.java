package com.soldenor.lcpa.model.entity.lcpa;

import com.fasterxml.jackson.annotation.JsonFilter;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.DynamicUpdate;

/**
 * A shared text value (status, sender name, reply type, event type ...). The id is assigned by
 * DictValueLocalManager from its own counter, so it is not generated here.
 */
@JsonFilter("DictionaryValue")
@DynamicUpdate
@Entity
@Table(name = "DICTIONARY_VALUE")
public class DictionaryValue implements Serializable {

    private static final long serialVersionUID = -4410934286530171962L;

    @Id
    private Long id;

    @Column(length = 1048576)
    private String value;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
