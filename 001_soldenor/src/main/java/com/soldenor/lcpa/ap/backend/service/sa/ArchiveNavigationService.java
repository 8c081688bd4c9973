/*
 * Builds the status list for every "pod-" directory next to the current archive folder. It reads
 * each pod's status_ files into an ArchiveStatusDto, then derives stage and status from the pause,
 * cancelling and error flag files.
 */
package com.soldenor.lcpa.ap.backend.service.sa;

import com.soldenor.lcpa.ap.backend.dto.ArchiveStatusDto;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class ArchiveNavigationService {
  private static final Logger LOGGER = LoggerFactory.getLogger(ArchiveNavigationService.class);
  @Value("${app.destfolder}")
  private String destFolder;

  /**
   * The parent of destFolder is the workspace that holds the pod directories; for "/data/pod-a" it
   * is "/data".
   */
  public String getWorkspace() {
    return new File(destFolder).getParentFile().toString();
  }

  public List<ArchiveStatusDto> getArchiveStatuses() {
    // Create a filter to get all directories that start with "pod-"
    FilenameFilter filter = (dir, name) -> name.startsWith("pod-") && new File(dir, name).isDirectory();

    // Get the list of directories in the workspace that start with "pod-"
    File[] directories = new File(getWorkspace()).listFiles(filter);

    List<ArchiveStatusDto> archiveStatusDtoList = new ArrayList();

    if (directories != null) {
      for (File directory : directories) {
        // Status files are matched by a case-insensitive prefix, but the switch in
        // setArchiveStatusFields only knows exact lowercase-prefixed names; the names it does not
        // list are ignored there.
        File[] tmpStatusFiles = directory.listFiles((dir, name) -> name.toLowerCase().startsWith("status_"));
        List<File> statusFileList = Arrays.asList(tmpStatusFiles != null ? tmpStatusFiles : new File[0]);

        ArchiveStatusDto archiveStatusDto = new ArchiveStatusDto();

        for (File statusFile : statusFileList) {
          setArchiveStatusFields(archiveStatusDto, statusFile);
          if (statusFile.getName().equals("status_stage")) {
            BasicFileAttributes attr = getBasicFileAttributes(statusFile);
            archiveStatusDto.setStageChangeDate(attr != null ? attr.lastModifiedTime().toString() : null);
          }
        }

        File statusPauseFlag = statusFileList.stream().filter(o -> o.getName().equals("status_pause_flag")).findFirst().orElse(null);
        if (statusPauseFlag != null) {
          archiveStatusDto.setStage("PAUSED");
          BasicFileAttributes attr = getBasicFileAttributes(statusPauseFlag);
          archiveStatusDto.setStageChangeDate(attr != null ? attr.lastModifiedTime().toString() : null);
        }

        // The cancelling flag is applied after the pause flag, so when both exist the stage is
        // CANCELLING and its date comes from the cancelling file.
        File statusCancellingFlag = statusFileList.stream().filter(o -> o.getName().equals("status_cancelling_flag")).findFirst().orElse(null);
        if (statusCancellingFlag != null) {
          archiveStatusDto.setStage("CANCELLING");
          BasicFileAttributes attr = getBasicFileAttributes(statusCancellingFlag);
          archiveStatusDto.setStageChangeDate(attr != null ? attr.lastModifiedTime().toString() : null);
        }

        // Status rules in order: Idle without a stage, In Progress with one, Inactive when no
        // podUrl was read, and Error when an error flag exists and the stage is not CANCELLING. A
        // pod with podUrl, stage and error flag shows Error.
        archiveStatusDto.setStatus(archiveStatusDto.getStage() == null ? "Idle" : "In Progress");
        if (archiveStatusDto.getPodUrl() == null) {
          archiveStatusDto.setStatus("Inactive");
        }
        if (statusFileList.stream().anyMatch(o -> o.getName().equals("status_error_flag")) && !"CANCELLING".equals(archiveStatusDto.getStage())) {
          archiveStatusDto.setStatus("Error");
        }

        // "pod-alpha" yields the pod name "alpha".
        archiveStatusDto.setPod(directory.getName().replace("pod-", ""));
        // Marks the pod as current only when destFolder equals its absolute path string exactly.
        archiveStatusDto.setCurrent(directory.getAbsolutePath().equals(destFolder));
        archiveStatusDtoList.add(archiveStatusDto);
      }
    }
    return archiveStatusDtoList;
  }

  /**
   * Returns null when the attributes cannot be read, and callers then store a null date.
   */
  private BasicFileAttributes getBasicFileAttributes(File statusFile) {
    Path file = Paths.get(statusFile.getAbsolutePath());
    BasicFileAttributes attr = null;
    try {
      attr = Files.readAttributes(file, BasicFileAttributes.class);
    } catch (IOException e) {
      LOGGER.error("Could not read file attributes for status_stage", e);
    }
    return attr;
  }

  private void setArchiveStatusFields(ArchiveStatusDto archiveStatusDto, File statusFile) {
    switch (statusFile.getName()) {
      case "status_archive_type":
        archiveStatusDto.setArchiveType(getValueFromFile(statusFile));
        break;
      case "status_email":
        archiveStatusDto.setEmail(getValueFromFile(statusFile));
        break;
      case "status_from_date":
        archiveStatusDto.setFromDate(getValueFromFile(statusFile));
        break;
      case "status_to_date":
        archiveStatusDto.setToDate(getValueFromFile(statusFile));
        break;
      case "status_fulfillmentid":
        archiveStatusDto.setFulfillmentId(getValueFromFile(statusFile));
        break;
      case "status_instance":
        archiveStatusDto.setInstance(getValueFromFile(statusFile));
        break;
      case "status_projectid":
        archiveStatusDto.setProjectId(getValueFromFile(statusFile));
        break;
      case "status_projectname":
        archiveStatusDto.setProjectName(getValueFromFile(statusFile));
        break;
      case "status_stage":
        archiveStatusDto.setStage(getValueFromFile(statusFile));
        break;
      case "status_targetusername":
        archiveStatusDto.setTargetUsername(getValueFromFile(statusFile));
        break;
      case "status_archive_start_date":
        archiveStatusDto.setArchiveStartDate(getValueFromFile(statusFile));
        break;
      case "status_podUrl":
        archiveStatusDto.setPodUrl(getValueFromFile(statusFile));
        break;
    }
  }

  /**
   * Returns the whole file content as UTF-8, including any trailing newline, or null on failure; a
   * FileNotFoundException is returned as null without logging.
   */
  private String getValueFromFile(File filename) {
    try {
      return FileUtils.readFileToString(filename, StandardCharsets.UTF_8);
    } catch (IOException e) {
      if (!(e instanceof FileNotFoundException)) LOGGER.error("unable read value from file: " + filename, e);
      return null;
    }
  }

}
