/*
 * Finds the archive folders beside the configured destination folder and summarises each one.
 * getAllArchivesInRootFolder scans the parent of app.destfolder for subfolders holding an H2
 * archive_info_db file. For each folder it gets a browser link from checkAndCreateLink and reads
 * the newest completed archive row from that folder's database into an ArchiveInfoDto. Whether a
 * link was found also decides if the H2 connection asks for AUTO_SERVER mode.
 */
package com.soldenor.lcpa.ap.backend.service.sa;

import com.soldenor.lcpa.ap.backend.dto.ArchiveInfoDto;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * This Class is Responsible for fetching the multiple archive available at archive folder.
 *
 */
@Service
public class MultipleArchiveService {
    private static final String DB_URL = "jdbc:h2:";
    private static final String USER = "sa";
    private static final String OPEN_BROWSER_BAT = "open_browser.bat";
    private static final String SSL = "SSL";
    private static final String GET_CALL = "GET";
    private static final String AUTO_SERVER = "AUTO_SERVER=TRUE;";
    private static final Logger LOGGER = LoggerFactory.getLogger(MultipleArchiveService.class);

    @Value("${app.destfolder}")
    private String destFolder;

    /**
     * @return workSpace folder -> parent folder of the destination folder
     */
    public String getWorkspace() {
        // Requires app.destfolder to have a parent directory, because getParentFile returns null
        // for a bare name and toString would then throw NullPointerException.
        return new File(destFolder).getParentFile().toString();
    }

    /**
     * @return List of all archive available in current archive folder
     */
    public List<ArchiveInfoDto> getAllArchivesInRootFolder(String currentUrl) {
        // Keeps subdirectories holding either the .mv.db or the .h2.db H2 file, and drops the
        // destination folder itself by comparing path strings. listFiles returns null if the
        // workspace can't be listed, and the check below then yields an empty list.
        File[] directories = new File(getWorkspace()).listFiles(pathname -> pathname.isDirectory() && ( new File(pathname, "archive_info_db.mv.db").exists()
                || new File(pathname, "archive_info_db.h2.db").exists()) && (!pathname.toString().equals(destFolder)));
        List<ArchiveInfoDto> archiveInfoDtoList = new ArrayList<>();
        if (directories != null) {
            for (File directory : directories) {
                String link = checkAndCreateLink(directory, currentUrl);
                // A legacy .h2.db file selects H2's page store with MV_STORE=FALSE; otherwise the
                // MVStore format is requested.
                String MV_STORE = new File(directory + File.separator + "archive_info_db.h2.db").exists() ? "MV_STORE=FALSE;" : "MV_STORE=TRUE;";

                // Example: /ws/a with a .mv.db file and no batch file gives
                // jdbc:h2:/ws/a/archive_info_db;DB_CLOSE_ON_EXIT=FALSE;IFEXISTS=TRUE;MV_STORE=TRUE;
                // . IFEXISTS keeps H2 from creating an empty database, and AUTO_SERVER lets
                // another process share the file.
                String dbUrl = DB_URL + directory + File.separator + "archive_info_db"
                        + ";DB_CLOSE_ON_EXIT=FALSE;IFEXISTS=TRUE;" + MV_STORE + (!link.isEmpty() ? AUTO_SERVER : "");
                LOGGER.debug("Connecting to database : {}", dbUrl);

                try (Connection conn = DriverManager.getConnection(dbUrl, USER, "");
                     Statement stmt = conn.createStatement()) {
                    LOGGER.debug("Connected to database : {}", dbUrl);
                    ResultSet resultSet;
                    ArchiveInfoDto archiveInfoDto = new ArchiveInfoDto();
                    // The limit returns at most the newest COMPLETE row, so the loop runs zero or
                    // one time. With no such row the DTO is still added, carrying only the link.
                    resultSet = stmt.executeQuery("SELECT project_name, project_product, date from archive.archive_status where status='COMPLETE' order by date desc limit 1");
                    while (resultSet.next()) {
                        archiveInfoDto.setProjectName(resultSet.getString("project_name"));
                        archiveInfoDto.setProductName(resultSet.getString("project_product"));
                        archiveInfoDto.setFolderPath(directory.getPath());
                        // Only Scheduled Archive rows get a date.
                        if (resultSet.getString("project_product").equals("Scheduled Archive")) {
                            archiveInfoDto.setDate(resultSet.getTimestamp("date").toLocalDateTime());
                        }
                    }
                    archiveInfoDto.setProjectLink(link);
                    archiveInfoDtoList.add(archiveInfoDto);
                } catch (SQLException e) {
                    LOGGER.error("Error connecting to info db", e);
                } catch (Exception e) {
                    LOGGER.error("Error creating db connection ", e);
                }
            }
        }
        return archiveInfoDtoList;
    }

    /**
     * @return Link built from the open_browser.bat file, or empty if there is none
     */
    public String checkAndCreateLink(File directory,String currentUrl) {
        Path path = Paths.get(directory + File.separator + OPEN_BROWSER_BAT);
        String targetUrl = "";
        if (Files.exists(path)) {
            String contentValue;
            try (FileInputStream inputStream = new FileInputStream(directory + File.separator + OPEN_BROWSER_BAT)) {
                contentValue = IOUtils.toString(inputStream, StandardCharsets.UTF_8);
                targetUrl = currentUrl + contentValue.split(":")[2].replace("\"", "");
                LOGGER.debug("localhost URL Value {}",targetUrl);
            } catch (IOException e) {
                LOGGER.error("IOException reading "+OPEN_BROWSER_BAT+" file.", e);
            }
            // If reading failed, targetUrl is empty, new URL throws, and the catch returns the
            // empty string. The finally block releases the connection on every path.
            HttpURLConnection con = null;
            try {
                URL url;
                url = new URL(targetUrl);
                con = (HttpURLConnection) url.openConnection();

                con.setRequestMethod(GET_CALL);
                con.connect();
                int code = con.getResponseCode();
                if (code < 200 || code > 209) {
                    return targetUrl;
                }
            } catch (Exception exception) {
                LOGGER.error("Error Connection {}", exception.getMessage());
                return targetUrl;
            } finally {
                if (con != null) {
                    con.disconnect();
                }
            }

        }
        return targetUrl;
    }
}
