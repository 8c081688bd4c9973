/*
 * Serves DocumentEventLog entries under /viewer/eventlog as a read-only variant of the generic
 * CRUD controller. The list handler turns the request's DataFilter into a typed filter, asks the
 * injected DocumentEventLogService for a filtered page and serializes that page followed by its
 * total. The single-entry handler loads one entry by id. Both shape their JSON through
 * ResponseEntityBuilder field filters.
 */
package com.soldenor.lcpa.ap.rest.controller.viewer;

import com.soldenor.lcpa.ap.backend.common.EntityListPageResult;
import com.soldenor.lcpa.ap.backend.common.service.GenericCRUDService;
import com.soldenor.lcpa.ap.backend.service.viewer.DocumentEventLogService;
import com.soldenor.lcpa.ap.backend.utils.datafilter.DataFilter;
import com.soldenor.lcpa.ap.backend.utils.datafilter.TypedDataFilterBuilder;
import com.soldenor.lcpa.ap.rest.controller.common.GenericCRUDController;
import com.soldenor.lcpa.ap.rest.utils.ResponseEntityBuilder;
import com.soldenor.lcpa.model.entity.lcpa.DocumentEventLog;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/viewer/eventlog")
public class EventLogController extends GenericCRUDController<DocumentEventLog> {

    private static final Logger LOGGER = LoggerFactory.getLogger(EventLogController.class);

    @Autowired
    DocumentEventLogService eventLogService;

    @Override
    public ResponseEntity<String> getAll(DataFilter dataFilter) {
        EntityListPageResult<DocumentEventLog> entities = getService().getFiltered(TypedDataFilterBuilder.createTypedDataFilter(dataFilter, LOGGER), isRequestForTwoPhaseData());
        // Packs the page and its total into one array with the total last, so a page of three
        // entries out of 57 matches serializes as [e1, e2, e3, 57].
        List<Object> result = new ArrayList<Object>(entities.getList().size());
        result.addAll(entities.getList());
        result.add(entities.getTotal());
        // The listed fields are dropped from Document objects reached through the entries, which
        // keeps the confidential access lists, the attribute type names and the Document's own
        // documentEventLog field out of the output.
        return new ResponseEntityBuilder(LOGGER)
                .addFilterFor("Document").serializeAllExcept("confidentialUserIdAccessList",
                        "attribute1TypeNames", "attribute2TypeNames", "attribute3TypeNames", "attribute4TypeNames",
                        "confidentialUserAccessList", "documentEventLog").build(result);
    }

    @Override
    public ResponseEntity<String> getSingleObject(final @PathVariable("id") Long id) {
        return new ResponseEntityBuilder(LOGGER)
                .addFilterFor("DocumentEventLog").serializeAllExcept("document").build(getService().getById(id));
    }

    @Override
    protected GenericCRUDService<DocumentEventLog> getService() {
        return eventLogService;
    }

    @Override
    protected boolean isReadOnlyController() {
        return true;
    }
}
