/*
 * Generic REST endpoints that list, read, create, update and delete one entity type, handing all
 * data work to the service a subclass returns from getService. A listing first cancels every query
 * already held in SessionQueries, then, for two-phase requests, registers this controller on the
 * filter so the service can add its new cancelable queries back through addQuery. The twophasedata
 * and twophasecount request parameters choose the query phase passed to the service. Write
 * endpoints answer "0" on success and "1" when the controller is read-only or the service reports
 * failure.
 */
package com.soldenor.lcpa.ap.rest.controller.common;

import com.soldenor.lcpa.ap.backend.common.CancelableQuery;
import com.soldenor.lcpa.ap.backend.common.CancelableQueryContainer;
import com.soldenor.lcpa.ap.backend.common.EntityListPageResult;
import com.soldenor.lcpa.ap.backend.common.QueryPhase;
import com.soldenor.lcpa.ap.backend.common.service.GenericCRUDService;
import com.soldenor.lcpa.ap.backend.utils.datafilter.DataFilter;
import com.soldenor.lcpa.ap.backend.utils.datafilter.TypedDataFilter;
import com.soldenor.lcpa.ap.backend.utils.datafilter.TypedDataFilterBuilder;
import com.soldenor.lcpa.ap.rest.controller.SessionQueries;
import com.soldenor.lcpa.ap.rest.utils.ResponseEntityBuilder;
import com.soldenor.lcpa.archive.DownloadExceptionHelper;
import com.soldenor.lcpa.model.entity.lcpa.BaseEntity;

import io.swagger.annotations.ApiOperation;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * T is the entity type bound from request bodies in create and update; implementing
 * CancelableQueryContainer lets services register their queries with this controller.
 */
public abstract class GenericCRUDController<T extends BaseEntity> extends BaseController implements CancelableQueryContainer {

    private static final Logger LOGGER = LoggerFactory.getLogger(GenericCRUDController.class);
    
    /**
     * Spring injects a proxy for the current request here, so this shared controller still reads
     * the parameters of whichever request is running.
     */
    @Autowired
	private HttpServletRequest request;
    
    /**
     * Holds the cancelable queries that addQuery registers and that each listing cancels under its
     * lock.
     */
    @Autowired
	protected SessionQueries sessionQueries;
    
    @RequestMapping(method = RequestMethod.GET)
    public @ResponseBody ResponseEntity<String> getAll(DataFilter dataFilter) {
		// The list's last element is the total count, not an entity, so clients must read it apart
		// from the rows.
		List<Object> result = getAllResults(dataFilter);
        return new ResponseEntityBuilder(LOGGER).build(result);
    }
    
	protected List<Object> getAllResults(DataFilter dataFilter) {
		// The DataFilter overloads convert to a TypedDataFilter and fall through to the
		// four-argument version, passing null fetchProps where none are given.
		return getAllResults(TypedDataFilterBuilder.createTypedDataFilter(dataFilter, LOGGER), getService(), null);
    }
	
	protected List<Object> getAllResults(DataFilter dataFilter, String[] fetchProps) {
		return getAllResults(TypedDataFilterBuilder.createTypedDataFilter(dataFilter, LOGGER), getService(), fetchProps);
    }
    
	protected List<Object> getAllResults(DataFilter dataFilter, GenericCRUDService<?> service) {
		return getAllResults(TypedDataFilterBuilder.createTypedDataFilter(dataFilter, LOGGER), service, null);
    }
	
	protected List<Object> getAllResults(TypedDataFilter dataFilter, GenericCRUDService<?> service, String[] fetchProps) {
		// Every query registered earlier is cancelled before the new one starts, so a listing that
		// is still running stops when a new listing begins.
		synchronized (sessionQueries) {
			for( CancelableQuery cq : sessionQueries.getQueries() ) {
				cq.cancel();
			}
		}
		// One-phase requests get no container, so their queries are never registered and a later
		// listing cannot cancel them.
		if( isRequestForTwoPhaseData() != QueryPhase.QUERY_ONEPHASE ) {
			dataFilter.setCancelableQueryContainer(this);
		}
        long startTime = System.currentTimeMillis();
        // The phase is read again from the same request parameters, so it matches the check above.
        EntityListPageResult<?> entities = service.getFiltered(dataFilter, fetchProps, isRequestForTwoPhaseData());
        // Capacity fits the rows only; appending the total makes the list one longer, for example
        // 20 rows give 21 elements with the total last.
        List<Object> result = new ArrayList<Object>(entities.getList().size());
        result.addAll(entities.getList());
        // the total count is appended as the last element
        result.add(entities.getTotal());
        LOGGER.debug("service.getFiltered took " + (System.currentTimeMillis() - startTime) + "ms");
        
        return result;
    }

    @ApiOperation(value = "Generic get single object method")
    @RequestMapping(method = RequestMethod.GET, value = "/{id}")
    public @ResponseBody ResponseEntity<String> getSingleObject(@PathVariable("id") Long id) {
        // The entity returned by the service is serialised directly by ResponseEntityBuilder.
        return new ResponseEntityBuilder(LOGGER).build(getService().getById(id));
    }

    @ApiOperation(value = "Generic object create method",
                                notes = "Will not work on readOnly controllers")
    @RequestMapping(method = RequestMethod.POST)
    public @ResponseBody RestResponse createObject(@RequestBody T document) {
        // Read-only subclasses override isReadOnlyController and answer "1" here without calling
        // the service.
        if (isReadOnlyController()) {
            return new RestResponse("1");
        }
        getService().create(document);

        return new RestResponse("0");
    }

    @ApiOperation(value = "Generic object update method",
                                notes = "Will not work on readOnly controllers")
    @RequestMapping(method = RequestMethod.PUT, value = "/{id}")
    public @ResponseBody RestResponse updateObject(@RequestBody T agent) {

        if (isReadOnlyController()) {
            return new RestResponse("1");
        }

        RestResponse result = new RestResponse("0");
        // The entity to update comes only from the body, as the id path variable is not bound; a
        // false result turns the prepared "0" into "1".
        boolean createResult = getService().update(agent);
        if (!createResult) {
            result.setResultCode("1");
        }
        return result;
    }

    @ApiOperation(value = "Generic object delete method",
                                notes = "Will not work on readOnly controllers")
    @RequestMapping(method = RequestMethod.DELETE, value = "/{id}")
    public @ResponseBody RestResponse deleteObject(@PathVariable("id") Long id) {

        if (isReadOnlyController()) {
            return new RestResponse("1");
        }

        RestResponse result = new RestResponse("0");
        // A false return from delete changes the code to "1"; exceptions from the service
        // propagate, and a DataIntegrityViolationException reaches the handler in BaseController.
        boolean createResponse = getService().delete(id);
        if (!createResponse) {
            result.setResultCode("1");
        }

        return result;
    }

    protected QueryPhase isRequestForTwoPhaseData() {
    	// twophasedata wins when both parameters are "true"; any value other than the exact string
    	// "true" counts as absent.
    	if ("true".equals(request.getParameter("twophasedata"))) {
    		return QueryPhase.QUERY_TWOPHASE_DATA;
    	}
    	if ("true".equals(request.getParameter("twophasecount"))) {
    		return QueryPhase.QUERY_TWOPHASE_COUNT;
    	}
    	return QueryPhase.QUERY_ONEPHASE;
    }

    /**
     * Each subclass supplies the service that every endpoint here delegates to.
     */
    protected abstract GenericCRUDService<T> getService();

    protected boolean isReadOnlyController(){
        return false;
    }
    
    @Override
    public void addQuery(CancelableQuery c) {
    	// The service calls this back through the filter's container reference on two-phase
    	// requests, so the next listing can cancel the query.
    	sessionQueries.getQueries().add(c);
    }
    
	protected boolean wasQueryCanceled(Exception e) {
      Throwable rootCause = DownloadExceptionHelper.getRootCause(e);
      // A failure counts as a cancellation when the root cause message contains "was canceled"; a
      // root cause without a message counts as not cancelled.
      return rootCause.getMessage() != null && rootCause.getMessage().contains("was canceled");
    }
}
