/*
 * Groups five lists of distinct mail field values so they travel together in one object:
 * attribute1 to attribute4 and the note contents. Each list is null until its setter runs.
 */
package com.soldenor.lcpa.ap.backend.dto;

import java.util.List;

/**
 * Distinct values of the mail fields that hold several values per mail. The setters keep the
 * caller's list reference rather than copying it.
 */
public class MailMultiValueFieldsDto {
    /**
     * No field starts with a list, so callers must treat a null list as "no values".
     */
    private List<String> attribute1;
    private List<String> attribute2;
    private List<String> attribute3;
    private List<String> attribute4;
    private List<String> notesContent;

    /**
     * Each getter returns the held list itself, so changing that list also changes this object.
     */
    public List<String> getAttribute1() {
        return attribute1;
    }

    public void setAttribute1(List<String> attribute1) {
        this.attribute1 = attribute1;
    }

    public List<String> getAttribute2() {
        return attribute2;
    }

    public void setAttribute2(List<String> attribute2) {
        this.attribute2 = attribute2;
    }

    public List<String> getAttribute3() {
        return attribute3;
    }

    public void setAttribute3(List<String> attribute3) {
        this.attribute3 = attribute3;
    }

    public List<String> getAttribute4() {
        return attribute4;
    }

    public void setAttribute4(List<String> attribute4) {
        this.attribute4 = attribute4;
    }

    public List<String> getNotesContent() {
        return notesContent;
    }

    public void setNotesContent(List<String> notesContent) {
        this.notesContent = notesContent;
    }
}
