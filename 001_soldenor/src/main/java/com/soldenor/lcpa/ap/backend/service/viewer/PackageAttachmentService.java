/*
 * Spring service bean typed to PackageFileAttachment; it adds nothing and takes all its behaviour
 * from GenericCRUDService.
 */
package com.soldenor.lcpa.ap.backend.service.viewer;

import com.soldenor.lcpa.ap.backend.common.service.GenericCRUDService;
import com.soldenor.lcpa.model.entity.lcpa.PackageFileAttachment;

import org.springframework.stereotype.Service;

@Service
public class PackageAttachmentService extends GenericCRUDService<PackageFileAttachment> {
}
