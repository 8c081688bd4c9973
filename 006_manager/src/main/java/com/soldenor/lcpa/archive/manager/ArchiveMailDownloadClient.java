/*
 * Stores mail metadata, field types and mail threads fetched from a remote archive through JPA,
 * and writes the downloaded attachment and logo files under a configured archive directory. Most
 * queries and writes go to archiveMailDownloadClientT, which is given one of two entity managers:
 * the archive unit for mails, threads, field types and attachments, and the info unit for retry
 * records and project logos. The set-returning methods tell the downloader which mails,
 * attachments and documents still need fetching. mailMetaDataReceived must have stored a mail
 * before saveFile can place its attachment files, since saveFile looks up the mail and its
 * attachment row by id. A volatile stop flag, set by stopProcessing and cleared by
 * enableProcessing, is polled by the file writers and linkMailData to end long work early.
 */
package com.soldenor.lcpa.archive.manager;

import com.soldenor.lcpa.archive.apiclient.ApiFileType;
import com.soldenor.lcpa.archive.apiclient.UserActionRequiredException;
import com.soldenor.lcpa.archive.downloader.mail.MailDataDownloadResult;
import com.soldenor.lcpa.archive.downloader.mail.MailDownloadClient;
import com.soldenor.lcpa.archive.exception.DownloadClientException;
import com.soldenor.lcpa.archive.message.LcpaLogMessage;
import com.soldenor.lcpa.archive.message.LcpaLogMessageContext;
import com.soldenor.lcpa.archive.message.LcpaLogMessageData;
import com.soldenor.lcpa.model.entity.info.RetryData;
import com.soldenor.lcpa.model.entity.lcpa.Document;
import com.soldenor.lcpa.model.entity.lcpa.FieldType;
import com.soldenor.lcpa.model.entity.lcpa.FieldValue;
import com.soldenor.lcpa.model.entity.lcpa.LocalFileAttachment;
import com.soldenor.lcpa.model.entity.lcpa.Mail;
import com.soldenor.lcpa.model.entity.lcpa.MailAttachment;
import com.soldenor.lcpa.model.entity.lcpa.MailThread;
import com.soldenor.lcpa.model.entity.lcpa.MailThreadItem;
import com.soldenor.lcpa.model.entity.lcpa.MailUser;
import com.soldenor.lcpa.model.entity.lcpa.RegisteredDocumentAttachment;
import com.soldenor.lcpa.model.entity.lcpa.enums.FieldTypeClass;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.apache.commons.io.FilenameUtils;
import org.apache.http.HttpEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * A lazy prototype bean, so each injection or lookup gets its own instance with its own stop flag
 * and archive path.
 */
@Component
@Lazy
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class ArchiveMailDownloadClient implements MailDownloadClient {

	private static final Logger LOGGER = LoggerFactory.getLogger(ArchiveMailDownloadClient.class);
	/**
	 * Names the per-day directory of an attachment: four-digit year, month and day joined by
	 * hyphens, taken from the mail's sent date.
	 */
	private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd");

	@PersistenceContext(unitName = "persistenceUnitAR")
	private EntityManager entityManager;

	@PersistenceContext(unitName = "persistenceUnitINFO")
	private EntityManager entityManagerInfo;

	/**
	 * Root directory of all saved files; it must be set before saveFile runs. Stored paths are
	 * made relative to it by cutting off its length plus one separator.
	 */
	private String archiveFilesPath;

	/**
	 * Written over a saved attachment when the nosave marker file exists, leaving a zero-byte file
	 * in place.
	 */
	private static final byte[] EMPTY = new byte[0];

	@Autowired
	private LcpaLogMessageContext lcpaLogMessageContext;

	@Autowired
	private DictValueLocalManager dictManager;

	/**
	 * Volatile so the background space-check thread and the write loops see a change made by
	 * another thread calling stopProcessing or enableProcessing.
	 */
	private volatile boolean stopProcessing;

	@Autowired
	private ArchiveMailDownloadClientT archiveMailDownloadClientT;

	@Override
	public Set<String> getMailIdsWithoutFiles() throws DownloadClientException {
		List<Object[]> mailsInDb = getMailsInDb();
		Set<String> result = new HashSet<String>();
		for (Object[] obj : mailsInDb) {
			// The first column of each row is used as the mail id and the second as a flag; a row
			// is kept only when the flag is null or reads "false" in any case, so any other text
			// skips it.
			if (obj[1] != null && !"false".equalsIgnoreCase(obj[1].toString())) {
				continue;
			}
			result.add(obj[0].toString());
		}
		return result;
	}

  @Override
  public Set<String> getDownloadedLocalAttachments() throws DownloadClientException {
    List<Object[]> localAttachmentsInDb = getLocalAttachmentsInDb();
    Set<String> result = new HashSet<>();
    for (Object[] obj : localAttachmentsInDb) {
      // Only a second column reading "true", case ignored, counts as downloaded.
      if ("true".equalsIgnoreCase(obj[1].toString())) {
        result.add(obj[0].toString());
      }
    }

    return result;
  }

  @Override
  public Set<String> getLocalAttachments() throws DownloadClientException {
    List<Object[]> localAttachmentsInDb = getLocalAttachmentsInDb();
    Set<String> result = new HashSet<>();
    for (Object[] obj : localAttachmentsInDb) {
      // Every attachment id is returned, whatever its downloaded flag.
      result.add(obj[0].toString());
    }

    return result;
  }

	@Override
	public Set<String> getAlreadyDownloadedMetadataIds() throws DownloadClientException {
		List<Object[]> mailsInDb = getMailsInDb();
		Set<String> result = new HashSet<String>();
		for (Object[] obj : mailsInDb) {
			// Every stored mail counts, whether its files are downloaded or not.
			result.add(obj[0].toString());
		}
		return result;
	}

	@Override
  public Set<RetryData> getRetryMetadataIds() throws DownloadClientException {
    List<RetryData> mails = getRetryMailsInDb();

    // Copying into a set drops entries that are equal under RetryData's equality.
    Set<RetryData> result = new HashSet<>(mails);
    return result;
  }

	@Override
	@Transactional(readOnly = true)
	public List<LocalFileAttachment> getAttachmentIdAndFileSizeForMail(String mailId) throws DownloadClientException {
		// Runtime persistence errors are wrapped in the checked DownloadClientException; an
		// unknown mail id gives an empty list.
		try {
			Query q = entityManager.createQuery(
					"SELECT c.localFileAttachments"
					+" FROM Mail c where c.mailId=:mailId");
			q.setParameter("mailId", mailId);
			return q.getResultList();
		} catch (RuntimeException e) {
			throw new DownloadClientException(e);
		}
	}

	private List<Object[]> getMailsInDb() {
	  return archiveMailDownloadClientT.getMailsInDb(entityManager);
	}

	private List<RetryData> getRetryMailsInDb() {
	  return archiveMailDownloadClientT.getRetryMailsInDb(entityManagerInfo);
	}

	@Transactional(readOnly = true)
	private List<Object[]> getLocalAttachmentsInDb() {
	  return archiveMailDownloadClientT.getLocalAttachmentsInDb(entityManager);
	}

	@Override
	@Transactional
	public boolean mailMetaDataReceived(Mail mail, MailDataDownloadResult mailDataDownloadResult) throws DownloadClientException {
		// The dictionary cache is loaded when its index reads -1, so the createDictionaryValue
		// calls below work on a loaded cache.
		if (dictManager.getDictValueIndex() == -1) {
			dictManager.loadLocalCache();
		}
	    Mail mailInDb = getMail(mail.getMailId());
	    // A mail already stored is not stored again; the result still says true when its files
	    // flag is null or false, so the caller goes on to fetch its files.
	    if (mailInDb != null) {
	    	LOGGER.warn("Mail already in database {}", mail.getMailId());
	    	return mailInDb.getFilesAreDownloaded() == null || mailInDb.getFilesAreDownloaded() == false;
	    }

		// Each form field is linked to the stored FieldType whose identifier equals its map key;
		// keys with no stored type keep the field type they already had.
		for (Map.Entry<String, FieldValue> element : mail.getMailFormFields().entrySet()) {
			FieldType ft = getFieldTypeIdentifier(element.getKey());
			if (ft != null) {
				element.getValue().setFieldType(ft);
			}
		}
		for (Map.Entry<String, FieldValue> element : mail.getRestrictedFields().entrySet()) {
			FieldType ft = getFieldTypeIdentifier(element.getKey());
			if (ft != null) {
				element.getValue().setFieldType(ft);
			}
		}
		if (mail.getMailAttachments() != null) {
			for (MailAttachment ma : mail.getMailAttachments()) {
				// Dictionary references are filled only when missing, from the raw text values
				// carried by the attachment.
				if (ma.getFromName() == null) {
					ma.setFromName(dictManager.createDictionaryValue(ma.getFromNameValue()));
				}
				if (ma.getFromOrg() == null) {
					ma.setFromOrg(dictManager.createDictionaryValue(ma.getFromOrgValue()));
				}
			}
		}
		if (mail.getDocumentAttachments() != null) {
			for (RegisteredDocumentAttachment rda : mail.getDocumentAttachments()) {
				// Each registered document attachment is linked to the stored document the
				// delegate finds for it.
				rda.setDocument(findDocument(rda));
			}
		}
		if (mail.getMailRecipients() != null) {
			for (MailUser rec : mail.getMailRecipients()) {
				if (rec.getStatus() == null) {
					rec.setStatus(dictManager.createDictionaryValue(rec.getStatusValue()));
				}
			}
		}
		// A mail with no local file attachments is flagged downloaded before it is stored, so the
		// method returns false and no file fetch follows.
		if (mail.getLocalFileAttachments() == null || mail.getLocalFileAttachments().isEmpty()) {
		  mail.setFilesAreDownloaded(true);
		}
		persistMail(mail);
		// Once the mail is stored, its retry record in the info store is removed.
		deleteRetryDataForMailId(mail.getMailId());
		return mail.getFilesAreDownloaded() == null || mail.getFilesAreDownloaded() == false;
	}

	private Document findDocument(RegisteredDocumentAttachment rda) {
	  return archiveMailDownloadClientT.findDocument(entityManager, rda);
	}

	@Override
	@Transactional
	public boolean mailFieldTypeReceived(FieldType fieldType, FieldTypeClass fieldTypeClass) throws DownloadClientException {
		// Mail label types are stored under the MAIL_LABEL name followed by the incoming
		// identifier, so a label "x" and a plain field type "x" get different rows; an existing
		// label row only has its type and label refreshed. This branch always returns false.
		if (fieldTypeClass != null && fieldTypeClass.equals(FieldTypeClass.MAIL_LABEL)) {
			FieldType ft = new FieldType();
			ft.setIdentifier(FieldTypeClass.MAIL_LABEL.getName() + fieldType.getIdentifier());
			ft.setLabel(fieldType.getLabel());
			ft.setType(fieldType.getType());
			List<FieldType> resultList = entityManager.createQuery("SELECT c FROM FieldType c where c.identifier=:identifier", FieldType.class)
				.setParameter("identifier", ft.getIdentifier()).getResultList();
			if (resultList.isEmpty()) {
				try {
					entityManager.persist(ft);
				} catch (RuntimeException e) {
					throw new DownloadClientException(e);
				}
			} else {
				resultList.get(0).setType(fieldType.getType());
				resultList.get(0).setLabel(fieldType.getLabel());
			}
		} else {
			// A plain field type is stored only when no type with its identifier exists, and only
			// then does the method return true; an existing one is left unchanged.
			FieldType ft = getFieldTypeIdentifier(fieldType.getIdentifier());
			if (ft == null) {
				try {
					entityManager.persist(fieldType);
					return true;
				} catch (RuntimeException e) {
					throw new DownloadClientException(e);
				}
			}
		}
		return false;
	}

	/**
	 * Walks the reply tree depth-first, filling each missing reply type from its raw value before
	 * descending into that item's own replies.
	 */
	private void setReplyTypeForItem(MailThreadItem mailThread) {
		for (MailThreadItem mti : mailThread.getReplies()) {
			if (mti.getReplyType() == null) {
				mti.setReplyType(dictManager.createDictionaryValue(mti.getReplyTypeValue()));
			}
			setReplyTypeForItem(mti);
		}
	}

	/**
	 * Top-level thread items are resolved first, each followed by its whole reply subtree.
	 */
	private void setReplyType(MailThread mailThread) {
		for (MailThreadItem mti : mailThread.getMails()) {
			if (mti.getReplyType() == null) {
				mti.setReplyType(dictManager.createDictionaryValue(mti.getReplyTypeValue()));
			}
			setReplyTypeForItem(mti);
		}
	}

	@Override
	public boolean mailThreadReceived(MailThread mailThread) throws DownloadClientException {
		// A thread already stored under the same thread id is removed, then the incoming one is
		// stored in its place, so the result is always true.
		MailThread dbMailThread = getMailThread(mailThread.getThreadId());
		if (dbMailThread != null) {
			removeMailThread(dbMailThread.getId());
		}
		setReplyType(mailThread);
		persistMailThread(mailThread);
		return true;
	}

	private Mail getMail(String mailID) {
	  return archiveMailDownloadClientT.getMail(entityManager, mailID);
	}

	/**
	 * Reads once, into a buffer sized by what available() reports but capped at 32 MiB; when fewer
	 * bytes arrive the array is trimmed, so 40 MiB available and 10 bytes read gives a 10-byte
	 * array.
	 */
	private byte[] preFetch(InputStream fileStream) throws IOException {
		int size = fileStream.available();
		if (size == 0) {
			return new byte[0];
		}
		if (size > 32 * 1024 * 1024) {
			size = 32*1024*1024;
		}
		byte[] result = new byte[size];
		int bytesRead = fileStream.read(result);
		if (bytesRead != result.length) {
			byte[] smallerData = new byte[bytesRead];
			System.arraycopy(result, 0, smallerData, 0, bytesRead);
			result = smallerData;
		}
		return result;
	}

	/**
	 * The saveFile saves a file based on the fileType, ApiFileType specific. In some cases, contentID will
	 * be a filename, and attachmentId will be empty, in other cases, contentID will be mailID and attachmentId will be the specific
	 * attachment ID.
	 *
	 * @param contentID or filename
	 * @param fileStream
	 * @param fileType
	 * @param attachmentId
	 * @return
	 * @throws IOException
	 */
   @Override
   public long saveFile(String contentID, HttpEntity fileStream, ApiFileType fileType, String attachmentId) throws IOException {
      // -1 is returned whenever no file was written.
      long result = -1;
      // When a nofiledownload marker file sits in the archive root, the stream is closed unread
      // and 1 is returned as if a file were saved.
      if(Paths.get(this.archiveFilesPath + "/nofiledownload").toFile().exists()) {
          fileStream.getContent().close();
          return 1;
      }else {
          // For logos, contentID is the file name and attachmentId the organization or project id.
          if (fileType.equals(ApiFileType.ORGANIZATION_LOGO) || fileType.equals(ApiFileType.PROJECT_LOGO)) {
              String filename = contentID;
              result = saveLogoFile(fileStream.getContent(), filename, fileType, attachmentId);
          } else if (fileType.equals(ApiFileType.MAIL_ATTACHMENT) || fileType.equals(ApiFileType.MAIL_ATTACHMENT_MARKUP)) {
              // For attachments, contentID is the mail id, so the mail must already be stored
              // through mailMetaDataReceived.
              Mail mail = getMail(contentID);
              if (mail == null) {
                  LOGGER.error("{}", new LcpaLogMessage(lcpaLogMessageContext, new LcpaLogMessageData().msg("ERROR no mail in db for file")
                          .contentType(fileType.getName()).contentID(contentID).success("false")));
                  fileStream.getContent().close();
                  return result;
              }
              LocalFileAttachment attachment = null;
              // The first attachment whose id equals attachmentId is taken.
              for (LocalFileAttachment element : mail.getLocalFileAttachments()) {
                  if (attachmentId.equals(element.getAttachmentId())) {
                      attachment = element;
                      break;
                  }
              }
              if (attachment == null) {
                  LOGGER.error("{}", new LcpaLogMessage(lcpaLogMessageContext, new LcpaLogMessageData()
                          .msg("ERROR no attachment id " + attachmentId + " for mail id " + mail.getMailId() + " in db")
                          .contentType(fileType.getName()).contentID(contentID).success("no")));
                  return result;
              }
              String localFileName = attachment.getFileName();
              Path filePath = getMailFilePath(mail, fileType, localFileName);
              // Stores the path relative to the root: for root /arch and file /arch/D/name-ID.ext
              // the stored value is D/name-ID.ext.
              attachment.setLocalFilePath(filePath.getParent().toString().substring(Paths.get(archiveFilesPath).toString().length() + 1) + File.separator + filePath.getFileName().toString());
              Files.createDirectories(filePath.getParent());
              // With a nosave marker the data is still streamed to disk, then replaced by zero
              // bytes below.
              boolean saveFile = !Paths.get(this.archiveFilesPath + "/nosave").toFile().exists();
              try (FileOutputStream out = new FileOutputStream(filePath.toFile())) {
                  final File file = filePath.toFile();
                  // The flag stops the background checker once writing ends; the shell exception
                  // carries the checker's error back through its cause, which initCause lets be
                  // set only once.
                  final AtomicBoolean spaceCheckRunning = new AtomicBoolean(true);
                  final Exception outOfSpaceExceptionShell = new Exception();

                     // background check of the free disk space while the entity is written
                     new Thread(new Runnable() {
                    	 @Override
                    	 public void run() {
                    		 try {
   								// Checks free space at once, then every 15 seconds, until writing
   								// ends or a stop is requested.
   								while (spaceCheckRunning.get() && !stopProcessing) {
   								   verifyFreeSpace(file);
   								   Thread.currentThread();
								   Thread.sleep(15000);
   								}
   							} catch (InterruptedException | IOException e) {
   								spaceCheckRunning.set(false);
   								LOGGER.error("file download, verifyFreeSpace error!", e);
   								// Only the IOException from verifyFreeSpace wraps a
   								// UserActionRequiredException; that IOException becomes the
   								// shell's cause.
   								if (e.getCause() instanceof UserActionRequiredException) {
   								   LOGGER.error("file download, verifyFreeSpace error! UserActionRequiredException!", e.getCause());

									   outOfSpaceExceptionShell.initCause(e);
   								}
								Thread.currentThread().interrupt();
   							}
                    	 }
                     }).start();
                  try {
                      // Blocks until the whole entity is written; the finally block stops the
                      // checker even when writing fails.
                      fileStream.writeTo(out);
                  } finally {
                      spaceCheckRunning.set(false);
                  }
                  // The chain shell, IOException, UserActionRequiredException marks a low-disk
                  // error; it is rethrown to the caller once the write has returned.
                  if (outOfSpaceExceptionShell.getCause() != null && outOfSpaceExceptionShell.getCause().getCause() instanceof UserActionRequiredException) {
                     throw (IOException) outOfSpaceExceptionShell.getCause();
                  }
                  spaceCheckRunning.set(false);
                  // A stop during the write ends with a RuntimeException, which the IOException
                  // handler below does not catch, so the attachment is not flagged downloaded.
                  if (stopProcessing) {
                      throw new RuntimeException("download interupted");
                  }
                  if (!saveFile) {
                      Files.write(filePath, EMPTY);
                  }
                  // The result is the size of the written file as reported by the output stream's
                  // channel.
                  result = out.getChannel().size();

                  // Flags the attachment and hands it with its mail to the delegate, which updates
                  // the stored records.
                  attachment.setDownloaded(true);
                  archiveMailDownloadClientT.checkAndUpdateFileAttachmentsDownloaded(entityManager, mail, attachment);
              } catch (IOException e) {
                  // The error is logged with the target path and rethrown unchanged.
                  LOGGER.error("{}", new LcpaLogMessage(lcpaLogMessageContext,
                          new LcpaLogMessageData().msg("error saving mail local attachment file").contentType(fileType.getName())
                                  .contentID(contentID).success("no").fPath(filePath.toString())),
                          e);
                  throw e;
              }
              // A hash file is made only for kept files with at least one byte.
              if (saveFile && result > 0) {
                  HashHelper.createHashFile(filePath, LOGGER);
              }
          }
      }

      return result;
   }

   private void verifyFreeSpace(File file) throws IOException {
	   // A reported free space of 0 is skipped, as File returns 0 when it cannot name a partition;
	   // below 150 MiB, that is 157,286,400 bytes, an IOException wrapping
	   // UserActionRequiredException is thrown, the shape saveFile's checker looks for.
	   if ((file != null) && (file.getFreeSpace() > 0) && (file.getFreeSpace() < (150 * 1024 * 1024))) {
	      // less than 150 Mb left
	      throw new IOException(new UserActionRequiredException(new IOException("There is not enough space on the disk"), "There is not enough space on the disk"));
	   }
   }

   private long saveLogoFile(InputStream fileStream, String filename, ApiFileType fileType, String id) throws IOException {
		StringBuilder sb = new StringBuilder();
		sb.append(archiveFilesPath + "/logos/" + filename);
		Path logoPath = Paths.get(sb.toString());
		// Both paths are normalized and the target must lie strictly inside the logos directory,
		// so a name like "../x.png" that resolves outside, or an empty name equal to the directory
		// itself, is rejected.
		Path logosDir = Paths.get(archiveFilesPath + "/logos").toAbsolutePath().normalize();
		Path logoTarget = logoPath.toAbsolutePath().normalize();
		if (!logoTarget.startsWith(logosDir) || logoTarget.equals(logosDir)) {
			LOGGER.error("invalid logo file name {}", filename);
			closeStream(fileStream);
			return -1;
		}
		// An existing logo file is kept and -1 returned.
		if (logoPath.toFile().isFile()) {
			LOGGER.debug("file already exists");
			return -1;
		}
		long result = -1;
		Files.createDirectories(logoPath.getParent());
		try (FileOutputStream out = new FileOutputStream(logoPath.toFile())) {
			byte[] buffer = new byte[1024 * 64];
			int bytesRead;
			long fileSize = 0;
			final File logoFile = logoPath.toFile();
			// The stop flag is checked before each 64 KiB read, and free space before each chunk
			// is written.
			while ((!stopProcessing) && (bytesRead = fileStream.read(buffer)) != -1) {
			   verifyFreeSpace(logoFile);
				out.write(buffer, 0, bytesRead);
				fileSize += bytesRead;
			}
			closeStream(fileStream);
			if (stopProcessing) {
				throw new RuntimeException("download interupted");
			}
			result = fileSize;
		} catch (IOException | RuntimeException e) {
			// A partly written logo is deleted on any failure, a stop included, before the error
			// is rethrown.
			Files.deleteIfExists(logoPath);
			throw e;
		}
		// The logo path is stored relative to the archive root, as in saveFile; organization logos
		// update mail user records in the archive store, project logos the project in the info
		// store.
		if(fileType.equals(ApiFileType.ORGANIZATION_LOGO))
			updateMailUserInfosForOrganizationId(id, logoPath.toString().substring(Paths.get(archiveFilesPath).toString().length() + 1));
		if(fileType.equals(ApiFileType.PROJECT_LOGO))
			updateProjectLogo(id, logoPath.toString().substring(Paths.get(archiveFilesPath).toString().length() + 1));

		return result;
	}

	/**
	 * Close errors are only logged at debug level and never thrown.
	 */
	private void closeStream(InputStream fileStream) {
		try {
			fileStream.close();
		} catch (Exception e) {
			LOGGER.debug("closing input stream problem", e);
		}
	}

	/**
	 * Builds the local path of a mail attachment: the archive directory, the sent date of the mail,
	 * then the cleaned file name with the mail id and the file type short name inserted before the extension.
	 *
	 * @param mail
	 * @param fileType
	 * @param localFileName
	 * @return
	 */
	private Path getMailFilePath(Mail mail, ApiFileType fileType, String localFileName) {
		StringBuilder sb = new StringBuilder();
		// Whitespace runs become one space, then each of \ / : * ? " < > | becomes an underscore,
		// so "a  b:c.pdf" becomes "a b_c.pdf".
		String localFileNameClear = localFileName.replaceAll("\\s+", " ").replaceAll("[\\\\/:*?\"<>|]", "_");
		if (localFileNameClear.length() > 64) {
			// Names over 64 characters are cut down before the mail id is added.
			localFileNameClear = shortenFileName(localFileNameClear);
		}
		// The mail's sent date must be set, as it names the day directory.
		sb.append(archiveFilesPath + "/" + mail.getSentDate().format(FORMATTER) + "/");
		if (localFileNameClear.contains(".")) {
			// The mail id and the type's short name go before the last dot, so "report.pdf" with
			// mail id M and short name S becomes "report-MS.pdf".
			sb.append(localFileNameClear.substring(0, localFileNameClear.lastIndexOf('.')))
				.append("-").append(FilenameUtils.normalize(mail.getMailId()));
			if (fileType != null) {
				sb.append(fileType.getShortName());
			}
			sb.append(localFileNameClear.substring(localFileNameClear.lastIndexOf('.'), localFileNameClear.length()));
		} else {
			// Without a dot, "readme" becomes "readme-MS".
			sb.append(localFileNameClear + "-" + FilenameUtils.normalize(mail.getMailId()));
			if (fileType != null) {
				sb.append(fileType.getShortName());
			}
		}
		return Paths.get(sb.toString());
	}

	/**
	 * Keeps the first 64 characters and appends the part from the last dot on, so a 100-character
	 * name ending in ".pdf" becomes its first 64 characters followed by ".pdf".
	 */
	private String shortenFileName(String localFileName) {
		String fileExtension = "";
		if (localFileName.contains(".")) {
			fileExtension = localFileName.substring(localFileName.lastIndexOf('.'));
		}
		localFileName = localFileName.substring(0, 64) + fileExtension;
		return localFileName;
	}

	private void persistMail(Mail mail) {
	  archiveMailDownloadClientT.persistMail(entityManager, mail);
	}

	private void persistMailThread(MailThread mailThread) {
      archiveMailDownloadClientT.persistMailThread(entityManager, mailThread);
	}

    private void removeMailThread(Long id) {
      archiveMailDownloadClientT.removeMailThread(entityManager, id);
    }

	/**
	 * The root of all saved file paths.
	 */
	public String getArchiveFilesPath() {
		return archiveFilesPath;
	}

	/**
	 * Must be called before saveFile, since every saved path starts from this root.
	 */
	public void setArchiveFilesPath(String archiveFilesPath) {
		this.archiveFilesPath = archiveFilesPath;
	}

    private FieldType getFieldTypeIdentifier(String identifier) {
	  return archiveMailDownloadClientT.getFieldTypeIdentifier(entityManager, identifier);
    }

    private void updateProjectLogo(String projectId, String logoPath) {
      archiveMailDownloadClientT.updateProjectLogo(entityManagerInfo, projectId, logoPath);
	}

	private void updateMailUserInfosForOrganizationId(String organization, String logoPath) {
      archiveMailDownloadClientT.updateMailUserInfosForOrganizationId(entityManager, organization, logoPath);
    }

    private MailThread getMailThread(String threadId) {
      return archiveMailDownloadClientT.getMailThread(entityManager, threadId);
    }
    
    @Override
    public void stopProcessing() {
    	this.stopProcessing = true;
    }
    
    @Override
    public void enableProcessing() {
    	this.stopProcessing = false;
    }

	private List<Object[]> getMailAttachmentIdsInDb() {
	  return archiveMailDownloadClientT.getMailAttachmentIdsInDb(entityManager);
	}

	private List<Object[]> getMailThreadItemIdsInDb() {
      return archiveMailDownloadClientT.getMailThreadItemIdsInDb(entityManager);
    }

    @Override
    public void linkMailData() {
      // Two passes, attachment rows and then thread item rows, each using the second column as a
      // mail id; rows whose mail is not stored are skipped, and a stop ends the current pass and,
      // while still set, the next.
      List<Object[]> mailAttachmentIdsInDb = getMailAttachmentIdsInDb();
      for (Object[] objects : mailAttachmentIdsInDb) {
        if (stopProcessing) {
          break;
        }
        Mail mail = getMail(objects[1].toString());
        if (mail != null) {
          updateMailAttachment(objects, mail);
        }
      }

      List<Object[]> mailThreadIdsInDb = getMailThreadItemIdsInDb();
      for (Object[] objects : mailThreadIdsInDb) {
        if (stopProcessing) {
          break;
        }
        Mail mail = getMail(objects[1].toString());
        if (mail != null) {
          updateMailThread(objects, mail);
        }
      }
    }

    @Override
    @Transactional(readOnly = false)
    public boolean deleteRetryDataForMailId(String mailId) {
        // A null id removes nothing and returns false.
        if (mailId == null) {
            return false;
        }
        Object entity = null;
        try {
            // At most one retry record of type mail is looked up per mail id; NoResultException
            // just means there is none.
            entity = entityManagerInfo.createQuery("SELECT p FROM RetryData p where p.objectId = :mailId and p.objectType = 'mail'")
            .setParameter("mailId", mailId).getSingleResult();
        } catch (NoResultException e) {
            // that ok, nothing to delete
        }
        if (entity != null) {
            entityManagerInfo.remove(entity);
            LOGGER.info("removed retry data for mail: " + mailId);
            return true;
        }

        return false;
    }

    private void updateMailAttachment(Object[] objects, Mail mail) {
    archiveMailDownloadClientT.updateMailAttachment(entityManager, objects, mail);
    }

    private void updateMailThread(Object[] objects, Mail mail) {
    archiveMailDownloadClientT.updateMailThread(entityManager, objects, mail);
    }

    @Override
    public Set<RegisteredDocumentAttachment> getNotDownloadedDocAttachmentIds() throws DownloadClientException {
      // Attachments with no linked document are returned as new objects that carry only the
      // document id, number, revision date and registered-as value.
      Query query = entityManager.createQuery("SELECT c.documentId,c.documentNo,c.revisionDate,c.registeredAs FROM RegisteredDocumentAttachment c "
          + "where c.document is null");
      List<Object[]> resultList = query.getResultList();
      Set<RegisteredDocumentAttachment> result = new HashSet<>();
      for (Object[] item : resultList) {
        RegisteredDocumentAttachment rda = new RegisteredDocumentAttachment();
        rda.setDocumentId((String) item[0]);
        rda.setDocumentNo((String) item[1]);
        rda.setRevisionDate((LocalDateTime) item[2]);
        rda.setRegisteredAs((String) item[3]);
        result.add(rda);
      }
      return result;
    }
}
