/*
 * Serves package entities under /package by supplying the package service to the generic CRUD
 * controller and overriding how single records and filtered lists become JSON. Both overrides pass
 * the result through a ResponseEntityBuilder whose per-type filters leave out back-references to
 * packages and collections such as attachments, events and versions. A separate GET endpoint
 * returns the archive project name from the archive state service.
 */
package com.soldenor.lcpa.ap.rest.controller.sa;

import com.soldenor.lcpa.ap.backend.common.EntityListPageResult;
import com.soldenor.lcpa.ap.backend.common.QueryPhase;
import com.soldenor.lcpa.ap.backend.common.service.GenericCRUDService;
import com.soldenor.lcpa.ap.backend.service.ArchiveStateService;
import com.soldenor.lcpa.ap.backend.service.sa.PackageService;
import com.soldenor.lcpa.ap.backend.utils.datafilter.DataFilter;
import com.soldenor.lcpa.ap.backend.utils.datafilter.TypedDataFilterBuilder;
import com.soldenor.lcpa.ap.rest.controller.common.GenericCRUDController;
import com.soldenor.lcpa.ap.rest.utils.ResponseEntityBuilder;
import com.soldenor.lcpa.model.entity.lcpa.Packages;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/package")
public class PackageController extends GenericCRUDController<Packages> {

  private static final Logger LOGGER = LoggerFactory.getLogger(PackageController.class);

  @Autowired
  PackageService packageService;

  @Autowired
  ArchiveStateService archiveStateService;

  @Override
  protected GenericCRUDService<Packages> getService() {
    return packageService;
  }

  @Override
  public ResponseEntity<String> getSingleObject(@PathVariable("id") Long id) {
    // Each addFilterFor names a serialized type, and the serializeAllExcept call that follows
    // lists the properties of that type left out of the JSON. The entity serialized is the one
    // getById returns.
    return new ResponseEntityBuilder(LOGGER).addFilterFor("FieldValue").serializeAllExcept("packages")
        .addFilterFor("Packages").serializeAllExcept("mailAttachments", "localFileAttachments", "packageEvents", "packageVersion")
        .addFilterFor("PackageTransmittal").serializeAllExcept("version", "packages", "mail")
        .addFilterFor("PackageCollaborator").serializeAllExcept("packages")
        .addFilterFor("PackageDistributor").serializeAllExcept("packages").build(getService().getById(id));
  }

  @Override
  public ResponseEntity<String> getAll(DataFilter dataFilter) {
    // The raw DataFilter becomes a typed filter, and the query runs in one phase, giving one page
    // of entities plus a total count.
    EntityListPageResult<Packages> entities = getService()
        .getFiltered(TypedDataFilterBuilder.createTypedDataFilter(dataFilter, LOGGER), QueryPhase.QUERY_ONEPHASE);

    List<Object> result = new ArrayList<>(entities.getList().size());
    result.addAll(entities.getList());
    // The total is appended after the entities, so a page of three packages out of 40 matches
    // serializes as [p1, p2, p3, 40]; clients must read the last element as the count.
    result.add(entities.getTotal());

    // Compared with getSingleObject, this builder also filters the RegisteredDocumentAttachment
    // and MailAttachment types.
    return new ResponseEntityBuilder(LOGGER).addFilterFor("FieldValue").serializeAllExcept("packages")
        .addFilterFor("RegisteredDocumentAttachment").serializeAllExcept("mail", "document", "packages")
        .addFilterFor("MailAttachment").serializeAllExcept("downloaded", "confidential", "mail")
        .addFilterFor("Packages").serializeAllExcept("mailAttachments", "localFileAttachments", "packageEvents", "packageVersion")
        .addFilterFor("PackageTransmittal").serializeAllExcept("version", "packages", "mail")
        .addFilterFor("PackageCollaborator").serializeAllExcept("packages")
        .addFilterFor("PackageDistributor").serializeAllExcept("packages")
        .build(result);
  }

  /**
   * Whatever the method name and path suggest, this returns the archive state service's project
   * name, with no property filters.
   */
  @RequestMapping(value = "/archiveStatus", method = RequestMethod.GET)
  @ResponseBody
  public ResponseEntity<String> getProjectName() {
    return new ResponseEntityBuilder(LOGGER).build(archiveStateService.getProjectName());
  }

}
