/*
 * Renders every mail as a PDF under filesFolder/index/pdf/<sent date>/, with header tables,
 * attachment link tables and the mail body, and records each written path back through the mail
 * service. generatePDF must run first in each use, because it picks the fonts, sets pdfPath and
 * resolves the custom header labels that all other methods read from shared fields. It pages
 * through mails by highest id and writes a PDF for each one not yet flagged or whose file is gone,
 * collecting those that reference other mails. A second pass rewrites just those collected PDFs
 * with a table linking to the referenced mails' PDFs. Links to local and registered-document files
 * point three folders up into an archivefiles folder.
 */
package com.soldenor.lcpa.ap.backend.indexing;

import com.soldenor.lcpa.ap.backend.pdf.LcpaFactoryProperties;
import com.soldenor.lcpa.ap.backend.pdf.LcpaHTMLWorker;
import com.soldenor.lcpa.ap.backend.service.sa.DocumentService;
import com.soldenor.lcpa.ap.backend.service.sa.MailService;
import com.soldenor.lcpa.archive.apiclient.UserActionRequiredException;
import com.soldenor.lcpa.model.entity.lcpa.FieldSpecification;
import com.soldenor.lcpa.model.entity.lcpa.FieldType;
import com.soldenor.lcpa.model.entity.lcpa.FieldValue;
import com.soldenor.lcpa.model.entity.lcpa.LocalFileAttachment;
import com.soldenor.lcpa.model.entity.lcpa.Mail;
import com.soldenor.lcpa.model.entity.lcpa.MailAttachment;
import com.soldenor.lcpa.model.entity.lcpa.MailUser;
import com.soldenor.lcpa.model.entity.lcpa.RegisteredDocumentAttachment;
import com.soldenor.lcpa.model.entity.lcpa.enums.FieldTypeClass;
import com.soldenor.lcpa.model.entity.lcpa.enums.MailDistributionType;
import com.lowagie.text.Anchor;
import com.lowagie.text.BadElementException;
import com.lowagie.text.DocWriter;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.ExceptionConverter;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class PDFGenerator {

	/**
	 * Regex class of the characters \ / : * ? " < > | ; each one is replaced by "_" in file names
	 * and in the matching link targets, so "AB/12" becomes "AB_12".
	 */
	private static final String REPLACE_CHARS = "[\\\\/:*?\"<>|]";
	private static final Logger LOGGER = LoggerFactory.getLogger(PDFGenerator.class);

	/**
	 * The day-only format names the per-date folders and is used for every date shown in tables;
	 * the time variant is used only for the mail's sent date in the metadata table.
	 */
	private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd");
	private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	/**
	 * Set on every generatePDF call from either the custom TrueType file or Helvetica; all drawing
	 * methods read these, so none of them may run before generatePDF.
	 */
	private Font font;
	private Font subjectFont;
	private Font headerFont;
	private Font boldFont;
	/**
	 * Default Helvetica link style; generatePDF replaces it only when the custom font file is
	 * used.
	 */
	private Font linkFont = new Font(Font.HELVETICA, 10, Font.UNDERLINE, new Color(0, 0, 238));
	/**
	 * Used to load the icon images from file_icons/ on the classpath.
	 */
	private ClassLoader classLoader = getClass().getClassLoader();

	/**
	 * Default column headers in fixed order. The resolved labels are read by position (mail: 0
	 * number, 2 from, 3 date, 4 status, 5 to, 6 type, 7 reason), and the document values are
	 * written in this same order, so reordering a list changes which label each cell shows.
	 */
	private List<String> docHeaders = new ArrayList<String>(
			Arrays.asList("Document Number","Revision","Rev Date","Title","Status"));
	private List<String> mailHeaders = new ArrayList<String>(
			Arrays.asList("Mail Number","Subject","From","Date","Status","To","Mail Type","Reason for Issue","Respond by"));

	/**
	 * Maps a field identifier to the default header it may relabel; headerMatch checks this map
	 * before falling back to the field's type name.
	 */
	private static final Map<String, String> IdentifierToHeaderMapDoc = 
			Arrays.stream(new String[][] {{"docno", "Document Number"}, {"statusid", "Status"},
					{"title", "Title"}, {"revision", "Revision"}, {"revisiondate", "Rev Date"}})
			.collect(Collectors.toMap(kv -> kv[0], kv -> kv[1]));

	/**
	 * "From Org" and "To Org" do not appear in mailHeaders, so fields with those identifiers never
	 * relabel a header.
	 */
	private static final Map<String, String> IdentifierToHeaderMapMail = 
			Arrays.stream(new String[][] {{"docno", "Mail Number"}, {"corrtypeid", "Mail Type"},
					{"subject", "Subject"}, {"sentdate", "Date"}, 
					{"tostatusid", "Status"}, {"fromuserfullname", "From"},
					{"fromtradingname", "From Org"},{"touserfullname", "To"},
					{"reasonforissueid", "Reason for Issue"}, 
					{"totradingname", "To Org"},
					{"ResponseRequiredMessage", "Respond by"}})
			.collect(Collectors.toMap(kv -> kv[0], kv -> kv[1]));

	/**
	 * Resolved copies of docHeaders and mailHeaders, with the same length and order, rebuilt at
	 * the start of each generatePDF call.
	 */
	List<String> docHeaderLabels = null;
	List<String> mailHeaderLabels = null;

	/**
	 * destFolder is searched for runtime/font.ttf, tempPath is the fallback font location, and
	 * filesFolder is the root under which index/pdf is created.
	 */
	@Value("${app.destfolder}")
	private String destFolder;
	@Value("${app.temppath}")
	private String tempPath;
	@Value("${app.filesfolder}")
	private String filesFolder;
	/**
	 * filesFolder/index/pdf, set by generatePDF; setupDirectory builds the date folders beneath
	 * it, and stored PDF paths are relative to it.
	 */
	private String pdfPath;

	@Autowired
	MailService mailService;
	@Autowired
	DocumentService documentService;

	/**
	 * Runs the whole export: choose fonts, resolve header labels, write missing PDFs in id order
	 * while updating indexingStatus, then redo the PDFs that reference other mails. A storage
	 * failure ends the run with UserActionRequiredException, while a PDF that fails to render is
	 * logged and left unflagged, so the next run tries it again.
	 */
	public void generatePDF(IndexingStatus indexingStatus, boolean useFontFile)
			throws IOException, UserActionRequiredException, DocumentException {

		BaseFont bf = null;
		// The font file under destFolder/runtime wins; tempPath/font.ttf is checked only when that
		// one is missing.
		String fontFilePath = destFolder + File.separator + "runtime" + File.separator + "font.ttf";
		if (!new File(fontFilePath).exists()) {
			fontFilePath = tempPath + File.separator + "font.ttf";

		}
		// The file is used only when it exists and useFontFile is set; Identity-H encoding with
		// the font embedded lets any glyph the font holds be drawn.
		if (new File(fontFilePath).exists() && useFontFile) {
			bf = BaseFont.createFont(fontFilePath, BaseFont.IDENTITY_H, true);
			font = new Font(bf, 10, Font.NORMAL, new Color(0, 0, 0));
			subjectFont = new Font(bf, 16, Font.BOLD, new Color(115, 116, 111));
			headerFont = new Font(bf, 9, Font.NORMAL, new Color(115, 116, 111));
			boldFont = new Font(bf, 10, Font.BOLD, new Color(0, 0, 0));
			linkFont = new Font(bf, 10, Font.UNDERLINE, new Color(0, 0, 238));
			// Records the chosen path, or null in the Helvetica branch, in LcpaFactoryProperties
			// before any mail body is parsed.
			LcpaFactoryProperties.setCustomFontFile(fontFilePath);
		} else {
			font = new Font(Font.HELVETICA, 10, Font.NORMAL, new Color(0, 0, 0));
			subjectFont = new Font(Font.HELVETICA, 16, Font.BOLD, new Color(115, 116, 111));
			headerFont = new Font(Font.HELVETICA, 9, Font.NORMAL, new Color(115, 116, 111));
			boldFont = new Font(Font.HELVETICA, 10, Font.BOLD, new Color(0, 0, 0));
			LcpaFactoryProperties.setCustomFontFile(null);
		}

		// Filled during the first pass with mails that have mail attachments; the second pass
		// rewrites exactly these.
		Set<Mail> mailsWithMailAttachments = new HashSet<>();

		pdfPath = filesFolder + File.separator + "index" + File.separator + "pdf";
		// Creates the whole index/pdf chain if missing.
		createDirectory(pdfPath);

		// Get modified fields for docs and mails and apply their custom labels
		docHeaderLabels = applyCustomHeaderLabels( this.docHeaders,
				documentService.getDocModifiedFields(),
				IdentifierToHeaderMapDoc);

		mailHeaderLabels = applyCustomHeaderLabels( this.mailHeaders,
				mailService.getMailFields(),
				IdentifierToHeaderMapMail);

		// maxId is the highest mail id seen so far and is passed back to fetch the next batch; the
		// loop ends only when the service returns an empty list. count numbers every mail visited,
		// skipped ones included, for progress.
		long maxId = 0;
		int count = 1;
		while (true) {
			List<Mail> mails = mailService.getAllMailsIterable(maxId);
			if (mails.isEmpty())
				break;
			for (Mail mail : mails) {
				// Regenerate when the mail is not flagged, has no stored path, or the stored path
				// (relative to pdfPath) no longer exists on disk; otherwise the existing file is
				// kept and only progress advances.
				if (!mail.isPdfGenerated() || mail.getPdfFilePath() == null || !pdfFileExist(pdfPath + File.separator + mail.getPdfFilePath())) {
					String filePath;
					try {
						filePath = createPdf(false, mailsWithMailAttachments, mail);
					} catch (UserActionRequiredException e) {
						// Rethrows with the API call URL prefixed to the message, so the caller
						// sees which call failed.
						throw new UserActionRequiredException(new Exception(e.getApiCallURL() + " - " + e.getMessage()),"");
					}
					// null means rendering failed with a DocumentException; the mail stays
					// unflagged.
					if (filePath != null) {
						mailService.setPdfGenerated(mail.getId(), filePath);
					}

				}
				indexingStatus.setCurrentCount(count++);
				indexingStatus.setMessage("Generating PDFs");
				// Tracking the maximum rather than the last id keeps the cursor correct whatever
				// order a batch arrives in.
				if (mail.getId()>maxId) maxId = mail.getId();
			}
		}

		// Second pass with allPdfsGenerated true overwrites each collected PDF in place with the
		// mail-attachment table added. The returned path is not stored because the file name is
		// the same as in the first pass.
		for (Mail mail : mailsWithMailAttachments) {
			try {
				createPdf(true, mailsWithMailAttachments, mail);
			} catch (UserActionRequiredException e) {
				throw new UserActionRequiredException(new Exception(e.getApiCallURL() + " - " + e.getMessage()),"");
			}
		}
		LOGGER.debug("All PDFs created");
	}

	private boolean pdfFileExist(String pdfFilePath) {
		return Paths.get(pdfFilePath).toFile().exists();
	}

	/**
	 * Writes one mail's PDF into its sent-date folder and returns the path relative to pdfPath.
	 * With allPdfsGenerated false it only records mails that have mail attachments; with true it
	 * also draws their table. Sections are added in reading order, so moving a call moves that
	 * section in the output.
	 */
	private String createPdf( boolean allPdfsGenerated, Set<Mail> mailsWithMailAttachments, Mail mail) throws IOException, UserActionRequiredException {

		String directory;
		String fileName;
		String filePath;

		directory = setupDirectory(mail);
		// A null number is stored back on the mail as "", which the link code in
		// setMailAttachments matches with defaultString.
		if (mail.getMailNo() == null) {
			mail.setMailNo("");
		}
		// Example: number "AB/12" and id "x:7" give "AB_12-x_7.pdf". The mail id must be non-null
		// here.
		fileName = mail.getMailNo().replaceAll(REPLACE_CHARS, "_") + "-" + mail.getMailId().replaceAll(REPLACE_CHARS, "_");
		filePath = fileName + ".pdf";

		Document doc = new Document();
		DocWriter docWriter = null;
		// try-with-resources closes the stream even when rendering fails; an existing file with
		// the same name is overwritten.
		try (FileOutputStream fos = new FileOutputStream(new File(directory, filePath))) {
			docWriter = PdfWriter.getInstance(doc, fos);

			doc.open();

			setMailInfo(mail, doc);

			setSubject(mail, doc);

			setMailMetadata(mail, doc);

			if (!mail.getLocalFileAttachments().isEmpty()) {
				setLocalFileAttachments(mail, doc);
			}

			if (!mail.getDocumentAttachments().isEmpty()) {
				setDocumentAttachments(mail, doc);
			}

			// Only the first pass adds to the set, so it is not changed while the second pass
			// iterates it.
			if (!mail.getMailAttachments().isEmpty()) {
				if (!allPdfsGenerated)	mailsWithMailAttachments.add(mail);
			}

			if (allPdfsGenerated) {
				setMailAttachments(mail, doc);
			}

			// The "Message" heading appears only when there is body text; the body is parsed
			// either way.
			if (!mail.getMailData().isEmpty()) {
				setMessageHeader(mail, doc);
			}

			LcpaHTMLWorker worker = new LcpaHTMLWorker(doc);
			parseMail(mail, worker);

			doc.close();
			docWriter.close();

		} catch (IOException e) {
			// Storage errors abort the whole run, unlike the rendering errors below, which skip
			// just this mail.
			throw new UserActionRequiredException(e, "Unable to write to storage." +
					" (-=-) Please check that the storage is connected with enough free space and restart the application");
		} catch (DocumentException e) {
			LOGGER.warn("Error generating EML file", e);	
			return null;
		} finally {
			// Closes the document if an exception left it open; close failures are ignored so they
			// do not hide the first exception.
			try{if (doc.isOpen()) doc.close();} catch (Exception ignored){}
		}
		LOGGER.debug("{} PDF created", mail.getMailNo());
		// The stored path joins date and name with a backslash, e.g. "<yyyy-MM-dd>\AB_12-x_7.pdf";
		// generatePDF later appends it to pdfPath to check the file still exists.
		return mail.getSentDate().format(DATE_FORMATTER) + "\\" + filePath;
	}

	/**
	 * Rich-text bodies are parsed as HTML as stored, while plain or unset ones are escaped and
	 * wrapped first. Any parse error is logged and swallowed, so the PDF keeps its header sections
	 * even if the body fails.
	 */
	private void parseMail(Mail mail, LcpaHTMLWorker worker) {
		try {
			if (Boolean.TRUE.equals(mail.getRichMailText())) {
				worker.parse(new StringReader(mail.getMailData()));
			} else {
				worker.parse(convertPlainToHtml(mail.getMailData()));
			}

		} catch (ExceptionConverter e) {
			// ExceptionConverter wraps a checked exception, so the wrapped one is logged instead.
			LOGGER.error("Throwable error1", e.getException());
		} catch (Exception e) {
			LOGGER.error("Throwable error", e);
		}
	}

	/**
	 * Escapes & first so the entities added for < and > are not escaped again, then turns each \n
	 * into <br>. Example: "a<b\nc&d" becomes "a&lt;b<br>c&amp;d".
	 */
	private Reader convertPlainToHtml(String mailData) {
		return new StringReader("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" +
				"<html>\r\n" +
				"<body>\r\n"+mailData.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;").replaceAll("\n","<br>")+"</body>\r\n"+
				"</html>");
	}

	/**
	 * The header uses the first four mail labels (number, subject, from, date), with the number
	 * header spanning two columns so it sits over both the icon and link cells; that gives five
	 * columns, matching the five widths. Each row adds exactly five cells: icon, link, subject,
	 * sender, date.
	 */
	private void setMailAttachments(Mail mail, Document doc) throws DocumentException, IOException {
		PdfPTable table = new PdfPTable(new float[] { 0.25f,2, 3, 2, 1 });
		table.setWidthPercentage(95);

		for (String header : mailHeaderLabels.subList(0, 4)) {
			PdfPCell cell = new PdfPCell();
			cell.addElement(new Paragraph(header, boldFont));
			if (mailHeaderLabels.indexOf(header) == 0) {
				cell.setColspan(2);
			}
			table.addCell(setHeaderCell(cell));
		}

		for (MailAttachment attachment : mail.getMailAttachments()) {
			if (attachment.getMailNo() == null) {
				attachment.setMailNo("");
			}
			// The sender is shown as "<name> - <org>".
			List<String> values = new ArrayList<String>(
					Arrays.asList(
							attachment.getSubject(),
							attachment.getFromName().getValue() +" - "+ attachment.getFromOrg().getValue(),
							attachment.getSentDate().format(DATE_FORMATTER)));
			// Every row uses the same mail icon from the classpath.
			Image image = Image.getInstance(classLoader.getResource("file_icons/mail.png"));
			image.scalePercent(60);
			image.setAlignment(Element.ALIGN_CENTER);
			PdfPCell cell = new PdfPCell();
			cell.addElement(image);
			table.addCell(setImageCell(cell));

			Paragraph p = new Paragraph();
			Anchor anchor = new Anchor(attachment.getMailNo(), linkFont);
			// The link target is "../<sent date>/<mailNo>-<mailId>.pdf". That is the name
			// createPdf gives the linked mail's own PDF in a sibling date folder, so both places
			// must sanitise the same way, with a null number read as "". The linked mail's id is
			// expected to be non-null here.
			anchor.setReference(".." + File.separator + attachment.getSentDate().format(DATE_FORMATTER) + File.separator
					+ (attachment.getMail() == null ? "_no_mailno_"
							: StringUtils.defaultString(attachment.getMail().getMailNo()).replaceAll(REPLACE_CHARS,
									"_"))
					+ "-"
					+ (attachment.getMail() == null ? "_no_mailid_"
							: attachment.getMail().getMailId().replaceAll(REPLACE_CHARS,
									"_"))
					+ ".pdf");
			p.add(anchor);
			cell = new PdfPCell();
			cell.addElement(p);
			table.addCell(setDetailsCell(cell));


			for (String value : values) {
				cell = new PdfPCell();
				cell.addElement(new Paragraph(value, font));
				table.addCell(setDetailsCell(cell));
			}
		}
		table.setSpacingAfter(15);
		doc.add(table);
	}

	/**
	 * Two-column table: a heading spanning both columns, then for each attachment an icon cell and
	 * a link named after the file.
	 */
	private void setLocalFileAttachments(Mail mail, Document doc) throws DocumentException, IOException {
		PdfPTable table = new PdfPTable(new float[] { 1, 25 });
		table.setWidthPercentage(95);

		PdfPCell cell = new PdfPCell();
		cell.addElement(new Paragraph("Local Attachments", boldFont));
		cell.setColspan(2);
		table.addCell(setHeaderCell(cell));

		for (LocalFileAttachment attachment : mail.getLocalFileAttachments()) {
			Image image = addFileImage(attachment.getLocalFilePath());
			cell = new PdfPCell();
			cell.addElement(image);

			table.addCell(setImageCell(cell));
			Paragraph p = new Paragraph();
			Anchor anchor = new Anchor(attachment.getFileName(), linkFont);
			String attachmentFilePath = "";
			// URLEncoder turns spaces into "+", so those are switched to %20; it also encodes "/"
			// as %2F, so the whole path becomes one encoded segment. Example: "a b/c.pdf" becomes
			// "a%20b%2Fc.pdf".
			if (attachment.getLocalFilePath() != null) {
				attachmentFilePath = URLEncoder
						.encode(attachment.getLocalFilePath(), StandardCharsets.UTF_8.toString())
						.replace("+", "%20");
			}
			// PDFs sit in filesFolder/index/pdf/<date>, so three levels up from there is
			// filesFolder, and the link resolves under filesFolder/archivefiles.
			anchor.setReference(".." + File.separator + ".." + File.separator + ".." + File.separator
					+ "archivefiles" + File.separator + attachmentFilePath);
			p.add(anchor);
			cell = new PdfPCell();
			cell.addElement(p);
			table.addCell(setDetailsCell(cell));
		}
		table.setSpacingAfter(15);
		doc.add(table);
	}

	/**
	 * Picks file_icons/<ext>.png by lower-cased extension and falls back to default.png;
	 * "Report.PDF" looks up pdf.png. A name without an extension looks up ".png" and so gets the
	 * default. A null name returns null, with no icon.
	 */
	private Image addFileImage(String filename) throws BadElementException, IOException {
		Image image = null;
		if (filename != null) {
			String ext = FilenameUtils.getExtension(filename).toLowerCase();
			if(classLoader.getResource("file_icons/" + ext + ".png") != null) {
				image = Image.getInstance(classLoader.getResource("file_icons/" + ext + ".png"));
			}else {
				image = Image.getInstance(classLoader.getResource("file_icons/default.png"));
			}
			image.scalePercent(60);
			image.setAlignment(Element.ALIGN_CENTER);
		}
		return image;
	}

	/**
	 * Returns one label per default header, in the same order, so positional reads stay valid. For
	 * each header it takes the label of the first matching field in the set's iteration order; an
	 * empty label leaves the builder empty, so a later match may still supply one, and with no
	 * label the default stays. Example: a field with identifier "docno" and label "Drawing No"
	 * turns "Document Number" into "Drawing No".
	 */
	private List<String> applyCustomHeaderLabels( 
			List<String> headers, 
			Set<FieldType> modifiedFields,
			Map<String, String> identifierToHeaderMap) {

		List<String> result = new LinkedList<>(); 
		headers.forEach( hv -> {
			StringBuilder headerSB = new StringBuilder();
			modifiedFields.forEach( modft -> {
				if (headerMatch(hv, modft, identifierToHeaderMap) && headerSB.length()==0)
					headerSB.append(modft.getLabel());
			});
			result.add(headerSB.length()==0 ? hv : headerSB.toString());
		});
		return result;
	}

	/**
	 * Compares the header with the default header mapped from the field's identifier, or with the
	 * field's type name when the identifier is unmapped. Case is ignored, and a null type with no
	 * mapping never matches.
	 */
	private boolean headerMatch( String source, FieldType fieldType, Map<String, String> identifierToHeaderMap) {
		String mod = fieldType.getType();
		if (identifierToHeaderMap.get(fieldType.getIdentifier())!=null)
			mod = identifierToHeaderMap.get(fieldType.getIdentifier());
		if (source.equalsIgnoreCase(mod))
			return true;
		return false;
	}

	/**
	 * Five header labels with the first spanning two columns give six columns, matching the six
	 * widths; each row adds an icon, a link and four values.
	 */
	private void setDocumentAttachments(Mail mail, Document doc) throws DocumentException, IOException  {
		PdfPTable table = new PdfPTable(new float[] { 0.25f, 2, 1, 1, 3, 1 });
		table.setWidthPercentage(95);

		for (String header : docHeaderLabels) {
			PdfPCell cell = new PdfPCell();
			cell.addElement(new Paragraph(header, boldFont));
			if (docHeaderLabels.indexOf(header) == 0){
				cell.setColspan(2);
			}
			table.addCell(setHeaderCell(cell));
		}
		
		for (RegisteredDocumentAttachment attachment : mail.getDocumentAttachments()) {
			// The values follow the header order after the number: revision, rev date (blank when
			// missing), title, status.
			List<String> values = new ArrayList<String>(
					Arrays.asList(
							attachment.getRevision(),
							attachment.getRevisionDate()!=null ? attachment.getRevisionDate().format(DATE_FORMATTER) : "",
							attachment.getTitle(),
							attachment.getStatus()));

			String filename = null;
			if (attachment.getFileName() != null) {
				// Colons are swapped only in the name used to choose the icon; the displayed
				// number and the link are unaffected.
				filename = attachment.getFileName().replace(":", "_");
			}
			Image image = addFileImage(filename);
			PdfPCell cell = new PdfPCell();
			cell.addElement(image);

			table.addCell(setImageCell(cell));

			Paragraph p = new Paragraph();
			Anchor anchor = new Anchor(attachment.getDocumentNo(), linkFont);
			String attachmentFilePath = "";
			if ((attachment.getDocument() != null) && (attachment.getDocument()
					.getLocalDocumentFilePath() != null)) {
				attachmentFilePath = URLEncoder
						.encode(attachment.getDocument().getLocalDocumentFilePath(),
								StandardCharsets.UTF_8.toString())
						.replace("+", "%20");
			}
			// With no linked document the link ends in "no file"; with a document but no local
			// path it ends in the empty string and points at the archivefiles folder itself.
			anchor.setReference(".." + File.separator + ".." + File.separator + ".." + File.separator + "archivefiles"
					+ File.separator + ((attachment.getDocument() == null) ? "no file" : attachmentFilePath));
			p.add(anchor);

			cell = new PdfPCell();
			cell.addElement(p);
			table.addCell(setDetailsCell(cell));

			for (String value : values) {
				cell = new PdfPCell();
				cell.addElement(new Paragraph(value, font));
				table.addCell(setDetailsCell(cell));
			}
		}
		table.setSpacingAfter(15);
		doc.add(table);
	}

	/**
	 * Writes the main facts as label/value rows, then separate tables for form fields (if any),
	 * restricted fields (if any) and attributes. Labels come from mailHeaderLabels by position: 2
	 * From, 3 Date, 4 Status, 7 Reason for Issue.
	 */
	private void setMailMetadata(Mail mail, Document doc) throws DocumentException {
		PdfPTable table = new PdfPTable(new float[] { 1, 5 });
		table.setWidthPercentage(95);
		PdfPCell cell = new PdfPCell();

		cell.addElement(new Paragraph( mailHeaderLabels.get(2) + ": ", boldFont));
		table.addCell(setHeaderCell(cell));
		cell = new PdfPCell();
		cell.addElement(new Paragraph(mail.getFromUserDetails().getName() + " - " +
				mail.getFromUserDetails().getOrganizationName(), font));
		table.addCell(setDetailsCell(cell));

		setRecipients(mail, table);

		cell = new PdfPCell();
		cell.addElement(new Paragraph( mailHeaderLabels.get(3) + ": ", boldFont));
		table.addCell(setHeaderCell(cell));
		cell = new PdfPCell();
		// The only place the sent time is shown; elsewhere the date alone is used.
		cell.addElement(new Paragraph(mail.getSentDate().format(DATE_TIME_FORMATTER), font));
		table.addCell(setDetailsCell(cell));

		cell = new PdfPCell();
		cell.addElement(new Paragraph(mailHeaderLabels.get(7)+": ", boldFont));
		table.addCell(setHeaderCell(cell));
		cell = new PdfPCell();
		cell.addElement(new Paragraph(mail.getReasonForIssue(), font));
		table.addCell(setDetailsCell(cell));

		cell = new PdfPCell();
		cell.addElement(new Paragraph( mailHeaderLabels.get(4) + ": ", boldFont));
		table.addCell(setHeaderCell(cell));
		cell = new PdfPCell();
		cell.addElement(new Paragraph(mail.getStatus(), font));
		table.addCell(setDetailsCell(cell));

		// The respond-by row needs both a date and a non-blank message, and its heading is the
		// mail's own message rather than header label 8.
		if (mail.getResponseRequiredDate() != null && StringUtils.isNotBlank(mail.getResponseRequiredMessage())) {
			cell = new PdfPCell();
			cell.addElement(new Paragraph( mail.getResponseRequiredMessage() + ": ", boldFont));
			table.addCell(setHeaderCell(cell));
			cell = new PdfPCell();
			cell.addElement(new Paragraph(mail.getResponseRequiredDate().format(DATE_FORMATTER), font));
			table.addCell(setDetailsCell(cell));
		}
		table.setSpacingAfter(15);
		doc.add(table);

		if (!mail.getMailFormFields().isEmpty()) {
			table = new PdfPTable(new float[] { 1, 5 });
			table.setWidthPercentage(95);
			setCustomFields(mail,table);
			table.setSpacingAfter(15);
			doc.add(table);
		}

		if (!mail.getRestrictedFields().isEmpty()) {
			table = new PdfPTable(new float[] { 1, 5 });
			table.setWidthPercentage(95);

			// Keeps only values whose type has a class other than mail-form field and whose value
			// is non-blank; the table is still added when nothing remains.
			List<FieldValue> restrictedFieldValues = new ArrayList<>(mail.getRestrictedFields().values());
			restrictedFieldValues.removeIf(n -> n.getFieldType() == null
					|| n.getFieldType().getFieldTypeClass() == null
					|| n.getFieldType().getFieldTypeClass().equals(FieldTypeClass.MAILFORMFIELD)
					|| StringUtils.isBlank(n.getValue()));
			setRestrictedFields(restrictedFieldValues, table);

			table.setSpacingAfter(15);
			doc.add(table);
		}

		table = new PdfPTable(new float[] { 1, 5 });
		table.setWidthPercentage(95);
		setAttributesValue(mail,table);
		table.setSpacingAfter(15);
		doc.add(table);
	}

	/**
	 * Sorts by field label, adds a spanning "Restricted:" heading when any remain, then one
	 * label/value row per field with the unitName specification appended after a space. Example:
	 * value "12" with unit "kg" shows "12 kg", and without a unit it shows "12 ".
	 */
	private void setRestrictedFields(List<FieldValue> restrictedFieldValues, PdfPTable table) {
		Comparator<FieldValue> compareByLabel = Comparator.comparing(f -> f.getFieldType().getLabel());
		restrictedFieldValues.sort(compareByLabel);
		if (restrictedFieldValues.size() > 0) {
			PdfPCell cell = new PdfPCell();
			cell.addElement(new Paragraph("Restricted: ", boldFont));
			cell.setColspan(2);
			table.addCell(setHeaderCell(cell));
		}
		for (FieldValue value : restrictedFieldValues) {
			if (value.getFieldType() != null) {
				PdfPCell cell = new PdfPCell();
				cell.addElement(new Paragraph(value.getFieldType().getLabel(), boldFont));
				table.addCell(setHeaderCell(cell));
				cell = new PdfPCell();
				FieldSpecification specification = value.getFieldType().getSpecifications().stream()
						.filter(x -> x.getName().equalsIgnoreCase("unitName")).findFirst().orElse(null);
				String specificationValue = "";
				if (specification != null) {
					specificationValue = specification.getValue();
				}
				cell.addElement(new Paragraph(getStringFieldValue(value) + " " + specificationValue, font));
				table.addCell(setDetailsCell(cell));
			}
		}
	}

	/**
	 * Joins each of the four attribute name lists with ", " (["A","B"] gives "A, B"). If all four
	 * are null or empty nothing is drawn; otherwise a spanning heading is followed by one row per
	 * non-empty attribute.
	 */
	private void setAttributesValue(Mail mail, PdfPTable table) {
		String attribute1TypeNames = null;
		String attribute2TypeNames = null;
		String attribute3TypeNames = null;
		String attribute4TypeNames = null;

		if (mail.getAttribute1TypeNames()!= null) {
			attribute1TypeNames = String.join(", ", mail.getAttribute1TypeNames());
		}
		if (mail.getAttribute2TypeNames()!= null) {
			attribute2TypeNames = String.join(", ", mail.getAttribute2TypeNames());
		}
		if (mail.getAttribute3TypeNames() != null) {
			attribute3TypeNames = String.join(", ", mail.getAttribute3TypeNames());
		}
		if (mail.getAttribute4TypeNames() != null) {
			attribute4TypeNames = String.join(", ", mail.getAttribute4TypeNames());
		}
		
        if (StringUtils.isEmpty(attribute1TypeNames) && StringUtils.isEmpty(attribute2TypeNames)
                && StringUtils.isEmpty(attribute3TypeNames) && StringUtils.isEmpty(attribute4TypeNames)) {
          return;
        }
        
        PdfPCell cell = new PdfPCell();
        cell.addElement(new Paragraph("Attributes: ", boldFont));
        cell.setColspan(2);
        table.addCell(setHeaderCell(cell));

        setAtrributeValue("Atrribute 1", attribute1TypeNames, table);

        setAtrributeValue("Atrribute 2", attribute2TypeNames, table);

        setAtrributeValue("Atrribute 3", attribute3TypeNames, table);

        setAtrributeValue("Atrribute 4", attribute4TypeNames, table);
      }

	private void setAtrributeValue(String type, String attributeValue, PdfPTable table) {
        if (attributeValue != null && !attributeValue.equalsIgnoreCase("")) {
        	PdfPCell cell = new PdfPCell();
        cell.addElement(new Paragraph(type, boldFont));
        table.addCell(setHeaderCell(cell));
        cell = new PdfPCell();
        cell.addElement(new Paragraph(attributeValue, font));
        table.addCell(setDetailsCell(cell));
        }
	}

    /**
     * Mirrors setRestrictedFields for form fields: it drops values without a classed type,
     * restricted-class fields and blank values, sorts by label, then draws a "Details:" heading
     * and label/value rows with the unit appended.
     */
    private void setCustomFields(Mail mail, PdfPTable table) {
		List<FieldValue> formFieldValues = new ArrayList<>(mail.getMailFormFields().values());
		Comparator<FieldValue> compareByLabel = Comparator.comparing(f -> f.getFieldType().getLabel());
		formFieldValues.removeIf(n -> n.getFieldType() == null 
				|| n.getFieldType().getFieldTypeClass() == null 
				|| n.getFieldType().getFieldTypeClass().equals(FieldTypeClass.RESTRICTEDFIELD) 
				|| StringUtils.isBlank(n.getValue()));
		formFieldValues.sort(compareByLabel);
		if (!formFieldValues.isEmpty()) {
			PdfPCell cell = new PdfPCell();
			cell.addElement(new Paragraph("Details: ", boldFont));
			cell.setColspan(2);
			table.addCell(setHeaderCell(cell));
		}
		for (FieldValue value : formFieldValues) {
			if (value.getFieldType() != null) {
				PdfPCell cell = new PdfPCell();
				cell.addElement(new Paragraph(value.getFieldType().getLabel(), boldFont));
				table.addCell(setHeaderCell(cell));
				cell = new PdfPCell();
				FieldSpecification specification = value.getFieldType().getSpecifications().stream().filter(x -> x.getName().equalsIgnoreCase("unitName")).findFirst().orElse(null);
				String specificationValue = "";
				if (specification != null) {
					specificationValue = specification.getValue();
				}
				cell.addElement(new Paragraph(getStringFieldValue(value) + " " + specificationValue, font));
				table.addCell(setDetailsCell(cell));
			}
		}
	}

	/**
	 * Boolean-typed fields show "yes" or "no" for "true" or "false", ignoring case and surrounding
	 * spaces; any other value is returned as is. A null field or value yields the text "null",
	 * though the callers here have already dropped blank values.
	 */
	private String getStringFieldValue(FieldValue field) {
		if (field != null && field.getValue() != null) {
			if (field.getFieldType() != null && field.getFieldType().getType() != null && "boolean".equalsIgnoreCase(field.getFieldType().getType().trim()) && "true".equalsIgnoreCase(field.getValue().trim())) {
				return "yes";
			} else if (field.getFieldType() != null && field.getFieldType().getType() != null && "boolean".equalsIgnoreCase(field.getFieldType().getType().trim()) && "false".equalsIgnoreCase(field.getValue().trim())){
				return "no";
			} else {
				return field.getValue();
			}
		} else {
			return "null";
		}

	}

	/**
	 * Groups recipients into To, Cc and Bcc in mail order, each as "<name> - <org>". A null
	 * recipient is logged as a warning and a missing distribution type at info level; both are
	 * left out, as are any other types.
	 */
	private void setRecipients(Mail mail, PdfPTable table) {
		List<String> toRecipients = new ArrayList<>();
		List<String> ccRecipients = new ArrayList<>();
		List<String> bccRecipients = new ArrayList<>();
		for ( MailUser mailUser : mail.getMailRecipients()) {
			if (mailUser == null) {
				LOGGER.warn("null mail recipient in mail id:{}, main no: {}", mail.getMailId(), mail.getMailNo());
			} else if (mailUser.getDistributionType() == null) {
				LOGGER.info("null DistributionType in recipient in mail id:{}, main no: {}", mail.getMailId(), mail.getMailNo());
			} else if (mailUser.getDistributionType().equals(MailDistributionType.TO)) {
				toRecipients.add(mailUser.getMailUserInfo().getName() +" - "+mailUser.getMailUserInfo().getOrganizationName());
			} else if (mailUser.getDistributionType().equals(MailDistributionType.CC)) {
				ccRecipients.add(mailUser.getMailUserInfo().getName() +" - " +mailUser.getMailUserInfo().getOrganizationName());
			} else if (mailUser.getDistributionType().equals(MailDistributionType.BCC)) {
				bccRecipients.add(mailUser.getMailUserInfo().getName() +" - " +mailUser.getMailUserInfo().getOrganizationName());
			}
		}

		// Only the To heading uses a custom label (position 5); the Cc and Bcc headings are fixed.
		addRecipients(table, toRecipients, mailHeaderLabels.get(5) + ": ");
		addRecipients(table, ccRecipients, "Cc: ");
		addRecipients(table, bccRecipients, "Bcc: ");

	}

	/**
	 * Adds one label/value row per recipient; the heading text goes on the first row and the rest
	 * get an empty label cell, so the group reads as one block. An empty list adds no rows.
	 */
	private void addRecipients(PdfPTable table, List<String> recipients, String header) {
		if (!recipients.isEmpty()) {
			for (String recipient : recipients) {
				PdfPCell cell = new PdfPCell();
				cell.addElement(new Paragraph(recipients.indexOf(recipient) == 0 ? header : "", boldFont));
				table.addCell(setHeaderCell(cell));
				
				cell = new PdfPCell();
				cell.addElement(new Paragraph(recipient, font));
				table.addCell(setDetailsCell(cell));
			}
		}
	}

	/**
	 * A single full-width cell holding the subject in the large grey bold font.
	 */
	private void setSubject(Mail mail, Document doc) throws DocumentException {
		PdfPTable table = new PdfPTable(1);
		table.setWidthPercentage(95);
		PdfPCell cell = new PdfPCell();
		cell.addElement(new Paragraph(mail.getSubject(), subjectFont));
		table.addCell(setSubjectCell(cell));
		table.setSpacingAfter(15);
		doc.add(table);
	}

	private void setMessageHeader(Mail mail, Document doc) throws DocumentException {
		PdfPTable table = new PdfPTable(1);
		table.setWidthPercentage(95);
		PdfPCell cell = new PdfPCell();
		cell.addElement(new Paragraph("Message", boldFont));
		table.addCell(setHeaderCell(cell));
		table.setSpacingAfter(15);
		doc.add(table);
	}

	/**
	 * A 2x2 borderless grid with 4:1 widths: the Mail Type and Mail Number labels (positions 6 and
	 * 0) in small grey text, with the mail's type and number beneath them.
	 */
	private void setMailInfo(Mail mail, Document doc) throws DocumentException {
		PdfPTable table = new PdfPTable(new float[] { 4, 1 });
		table.setWidthPercentage(95);

		PdfPCell cell = new PdfPCell();
		cell.addElement(new Paragraph(this.mailHeaderLabels.get(6), headerFont));
		table.addCell(setInfoCell(cell));
		cell = new PdfPCell();
		cell.addElement(new Paragraph(this.mailHeaderLabels.get(0), headerFont));
		table.addCell(setInfoCell(cell));
		cell = new PdfPCell();
		cell.addElement(new Paragraph(mail.getCorrespondenceType(), font));
		table.addCell(setInfoCell(cell));
		cell = new PdfPCell();
		cell.addElement(new Paragraph(mail.getMailNo(), font));
		table.addCell(setInfoCell(cell));

		table.setSpacingAfter(15);
		doc.add(table);
	}

	private PdfPCell setImageCell(PdfPCell cell) {
		cell.setBorder(Rectangle.BOX);
		cell.setBorderColor(new Color(204, 204, 204));
		cell.setBorderWidth(0.2f);
		cell.setMinimumHeight(20);
		cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		return cell;
	}

	private PdfPCell setInfoCell(PdfPCell cell) {
		cell.setBorder(Rectangle.NO_BORDER);
		cell.setMinimumHeight(15);
		return cell;
	}

	private PdfPCell setSubjectCell(PdfPCell cell) {
		// Negative top padding pulls the text up toward the top rule; the subject cell has rules
		// only above and below.
		cell.setPaddingTop(-4);
		cell.setBorder(Rectangle.TOP | Rectangle.BOTTOM);
		cell.setBorderColor(new Color(204, 204, 204));
		cell.setBorderWidth(0.2f);
		cell.setMinimumHeight(30);
		return cell;
	}

	/**
	 * Grey label cells and white value cells share the box border, colour, width and minimum
	 * height set in setCellProperties.
	 */
	private PdfPCell setHeaderCell(PdfPCell cell) {
		cell.setBackgroundColor(new Color(236, 236, 236));
		cell.setPaddingTop(-2);
		return setCellProperties(cell);
	}

	private PdfPCell setDetailsCell(PdfPCell cell) {
		cell.setBackgroundColor(new Color(255, 255, 255));
		cell.setPaddingTop(-2);
		return setCellProperties(cell);
	}

	private PdfPCell setCellProperties(PdfPCell cell) {
		cell.setBorder(Rectangle.BOX);
		cell.setBorderColor(new Color(204, 204, 204));
		cell.setBorderWidth(0.2f);
		cell.setMinimumHeight(20);
		return cell;
	}

	/**
	 * Per-sent-date folder under pdfPath; pdfPath is set only by generatePDF, so this needs that
	 * call first.
	 */
	private String setupDirectory(Mail mail) throws IOException {
		String directory = pdfPath + File.separator + mail.getSentDate().format(DATE_FORMATTER);
		createDirectory(directory);
		return directory;
	}

	/**
	 * createDirectories also makes missing parents and does nothing for an existing directory, so
	 * the exists check only saves a call.
	 */
	private void createDirectory(String directory) throws IOException {
		Path path = Paths.get(directory);
		if (!path.toFile().exists()) {
			Files.createDirectories(path);
		}
	}
}
