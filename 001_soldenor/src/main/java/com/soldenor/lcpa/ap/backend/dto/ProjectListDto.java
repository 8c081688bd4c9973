/*
 * Mutable bean grouping a user name with two lists of ProjectType and a certificate held as a
 * Jackson JsonNode tree; setters store the given references as they are, with no copying or
 * checks, so the caller and the bean share the same lists.
 */
package com.soldenor.lcpa.ap.backend.dto;

import com.soldenor.lcpa.sa.backend.dto.xml.ProjectType;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

public class ProjectListDto {
    private String user;
    private List<ProjectType> projectList;
    private List<ProjectType> apiProjectList;
    /**
     * Kept as a generic JSON tree, so this class fixes no structure for it and readers have to
     * navigate the nodes themselves.
     */
    private JsonNode certificate;

    public List<ProjectType> getProjectList() {
        return projectList;
    }

    public void setProjectList(List<ProjectType> projectList) {
        this.projectList = projectList;
    }

    public JsonNode getCertificate() {
        return certificate;
    }

    public void setCertificate(JsonNode certificate) {
        this.certificate = certificate;
    }

    public List<ProjectType> getApiProjectList() {
        return apiProjectList;
    }

    public void setApiProjectList(List<ProjectType> apiProjectList) {
        this.apiProjectList = apiProjectList;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }
}
