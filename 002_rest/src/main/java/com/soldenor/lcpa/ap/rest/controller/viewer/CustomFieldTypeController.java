/*
 * Exposes FieldType entities under /customfieldtype through the generic CRUD controller, backed by
 * CustomFieldTypeService and marked read-only.
 */
package com.soldenor.lcpa.ap.rest.controller.viewer;

import com.soldenor.lcpa.ap.backend.common.service.GenericCRUDService;
import com.soldenor.lcpa.ap.backend.service.viewer.CustomFieldTypeService;
import com.soldenor.lcpa.ap.rest.controller.common.GenericCRUDController;
import com.soldenor.lcpa.model.entity.lcpa.FieldType;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/customfieldtype")
public class CustomFieldTypeController extends GenericCRUDController<FieldType> {
    @Autowired
    CustomFieldTypeService customFieldTypeService;

    /**
     * Supplies the injected service that the inherited GenericCRUDController handlers call to
     * reach FieldType data.
     */
    @Override
    protected GenericCRUDService<FieldType> getService() {
        return customFieldTypeService;
    }

    @Override
    protected boolean isReadOnlyController() {
        return true;
    }
}
