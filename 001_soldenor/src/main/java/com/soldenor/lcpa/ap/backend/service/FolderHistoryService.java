/*
 * Keeps a history, in the INFO database, of the folders the SA product's archive has been used
 * from, and notifies the user through the message service when that folder differs from the last
 * recorded one. checkFolderHistory reads the newest ProjectFolderHistory row by folderDate and
 * appends a row only when there is none or the folder has changed. Other products return at once.
 */
package com.soldenor.lcpa.ap.backend.service;

import com.soldenor.lcpa.ap.backend.RuntimeProduct;
import com.soldenor.lcpa.ap.backend.common.SupportedProducts;
import com.soldenor.lcpa.ap.backend.entity.ProjectFolderHistory;
import com.soldenor.nsis.NsisMessageService;

import java.time.LocalDateTime;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class FolderHistoryService {

    private static final Logger LOGGER = LoggerFactory.getLogger(FolderHistoryService.class);

    @PersistenceContext(unitName = "persistenceUnitINFO")
    private EntityManager emInfo;

    @Value("${app.destfolder}")
    private String destFolder;

    @Autowired
    private NsisMessageService nsisService;

    @Transactional(transactionManager = "transactionManagerH2INFO")
    public void checkFolderHistory() {
        if (!RuntimeProduct.getProduct().equals(SupportedProducts.SA)) {
            return;
        }

        ProjectFolderHistory latest = null;
        TypedQuery<ProjectFolderHistory> query =
                emInfo.createQuery("SELECT c FROM ProjectFolderHistory c ORDER BY c.folderDate desc", ProjectFolderHistory.class);
        // Descending order with setMaxResults(1) fetches only the most recent entry.
        List<ProjectFolderHistory> resultList = query.setMaxResults(1).getResultList();
        if (resultList!=null && !resultList.isEmpty()) {
            latest = resultList.get(0);
        }

        // only update if this folder is new or there was no db entry yet
        if ( latest==null || !latest.getFolder().equalsIgnoreCase(destFolder)) {
            // The comparison ignores case, so a latest folder D:/Archive and a destFolder of
            // d:/archive count as the same and add no row. The moved message appears only when an
            // earlier row exists, never on the first run.
            if (latest!=null) {
                nsisService.showMessageArchiveWasMoved(latest.getFolder(),destFolder);
            }
            LOGGER.info("creating new entry in ProjectFolderHistory for "+destFolder+", old value:"
                    +(latest==null?"no old value":latest.getFolder()));
            ProjectFolderHistory pfh = new ProjectFolderHistory();
            pfh.setFolder(destFolder);
            pfh.setFolderDate(LocalDateTime.now());
            // The new row becomes the latest one for the next check, so later runs in the same
            // folder add nothing.
            emInfo.persist(pfh);
        }
    }

}
