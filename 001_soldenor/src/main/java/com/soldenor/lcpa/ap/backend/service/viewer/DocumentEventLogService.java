/*
 * Offers the inherited GenericCRUDService operations for DocumentEventLog entities as a Spring
 * service, adding no members of its own.
 */
package com.soldenor.lcpa.ap.backend.service.viewer;

import com.soldenor.lcpa.ap.backend.common.service.GenericCRUDService;
import com.soldenor.lcpa.model.entity.lcpa.DocumentEventLog;

import org.springframework.stereotype.Service;

@Service
public class DocumentEventLogService extends GenericCRUDService<DocumentEventLog> {
}
