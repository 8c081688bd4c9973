/*
 * Stand-in for the vendor's cloud instance: the project data set it serves (classpath resources under
 * com/soldenor/stubs/instance/data) and the replies it computes from it - lists with date, box and id
 * filters and paging, the integrity list, threads, schemas, users and files. No reply is canned: lists
 * are built from the items on every call. Used by InstanceStub only.
 */
package com.soldenor.stubs.instance;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

final class InstanceData {

    static final String DATA = "/com/soldenor/stubs/instance/data/";

    static final List<String> BOXES = List.of("INBOX", "SENTBOX", "DRAFTBOX");

    private static final Pattern RANGE = Pattern.compile("(\\w+):\\[(\\S+) TO (\\S+)\\]");

    /** A refusal the instance answers with its XML error body. */
    static final class Failure extends Exception {
        final int status;
        final String code;

        Failure(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    /** One page of a list and the totals over all pages. */
    static final class Page {
        final List<Element> items;
        final int totalResults;
        final int totalPages;

        Page(List<Element> items, int totalResults, int totalPages) {
            this.items = items;
            this.totalResults = totalResults;
            this.totalPages = totalPages;
        }
    }

    final String projectId;
    final String projectName;
    final boolean projectActive;
    final String userName;
    private final String userPassword;
    final boolean oauthEnabled;

    private final Map<String, Element> documents = new LinkedHashMap<>();
    /** Revisions made by reviseDocument keep the files of the document they revise. */
    private final Map<String, String> fileFolders = new LinkedHashMap<>();
    private final Map<String, Element> eventLogs = new LinkedHashMap<>();
    private final Map<String, Element> users = new LinkedHashMap<>();
    private final Map<String, Element> mails = new LinkedHashMap<>();
    private final Map<String, List<String>> mailBoxes = new LinkedHashMap<>();
    private final Map<String, Element> docTypeFields = new LinkedHashMap<>();
    private final Map<String, Element> mailTypeFields = new LinkedHashMap<>();
    private final Element registerSchema;
    private final Element mailCreationSchema;
    private final Element mailSearchSchema;
    private final List<String[]> versions = new ArrayList<>();

    InstanceData() throws IOException {
        Properties project = properties("project.properties");
        projectId = project.getProperty("project.id");
        projectName = project.getProperty("project.name");
        projectActive = Boolean.parseBoolean(project.getProperty("project.active", "true"));
        userName = project.getProperty("user.name");
        userPassword = project.getProperty("user.password");
        oauthEnabled = Boolean.parseBoolean(project.getProperty("oauth.enabled", "false"));
        for (String box : BOXES) {
            List<String> ids = new ArrayList<>();
            for (String id : project.getProperty("mailbox." + box, "").split(",")) {
                if (!id.isBlank()) {
                    ids.add(id.trim());
                }
            }
            mailBoxes.put(box, ids);
        }

        for (Element e : children(xml("documents.xml"), "Document")) {
            documents.put(e.getAttribute("DocumentId"), e);
        }
        for (Element e : children(xml("eventlogs.xml"), "EventLog")) {
            eventLogs.put(e.getAttribute("DocumentId"), e);
        }
        for (Element e : children(xml("users.xml"), "User")) {
            users.put(text(e, "UserId"), e);
        }
        for (Element e : children(xml("mails.xml"), "Mail")) {
            mails.put(e.getAttribute("MailId"), e);
        }
        for (Element e : children(xml("register-projectfields.xml"), "DocumentType")) {
            docTypeFields.put(e.getAttribute("Id"), e);
        }
        for (Element e : children(xml("mail-formfields.xml"), "MailType")) {
            mailTypeFields.put(e.getAttribute("Id"), e);
        }
        registerSchema = xml("register-schema.xml");
        mailCreationSchema = xml("mail-schema-creation.xml");
        mailSearchSchema = xml("mail-schema-search.xml");

        Properties versionFile = properties("versions.properties");
        for (int n = 1; versionFile.getProperty("version." + n) != null; n++) {
            versions.add(versionFile.getProperty("version." + n).split(";", 2));
        }

        // file sizes come from the files themselves
        for (Element doc : documents.values()) {
            byte[] file = documentFile(doc.getAttribute("DocumentId"), false);
            if (file != null) {
                setText(doc, "FileSize", Long.toString(file.length));
            }
        }
        for (Element mail : mails.values()) {
            for (Element attachment : attachments(mail, "LocalFileAttachment")) {
                byte[] file = resource("files/mails/" + mail.getAttribute("MailId") + "/" + text(attachment, "FileName"));
                if (file != null) {
                    setText(attachment, "FileSize", Long.toString(file.length));
                }
            }
            for (Element attachment : attachments(mail, "RegisteredDocumentAttachment")) {
                byte[] file = documentFile(text(attachment, "DocumentId"), false);
                if (file != null) {
                    setText(attachment, "FileSize", Long.toString(file.length));
                }
            }
        }
    }

    // ---- users and projects ----

    /** Checks an Authorization header: Bearer with any token, or Basic with the data set's user. */
    boolean authorised(String authorization) {
        if (authorization == null) {
            return false;
        }
        // Any non-blank bearer token passes without being checked, unlike the real instance, which
        // validates the token it is given.
        if (authorization.startsWith("Bearer ")) {
            return !authorization.substring(7).isBlank();
        }
        // Basic sign-in knows only the one user name and password from project.properties, whereas
        // the real instance checks against its own user accounts.
        if (authorization.startsWith("Basic ")) {
            try {
                String pair = new String(java.util.Base64.getDecoder().decode(authorization.substring(6).trim()),
                        StandardCharsets.US_ASCII);
                return pair.equals(userName + ":" + userPassword);
            } catch (IllegalArgumentException e) {
                return false;
            }
        }
        return false;
    }

    synchronized byte[] signedInUser() throws Failure {
        for (Element user : users.values()) {
            if (userName.equals(text(user, "UserName"))) {
                return serialize(copy(user));
            }
        }
        throw new Failure(400, "ENTITY_NOT_FOUND", "entity_not_found: no user " + userName);
    }

    synchronized byte[] user(String userId) throws Failure {
        return serialize(copy(find(users, userId, "user")));
    }

    byte[] projects() {
        Document out = newDocument();
        Element root = add(out, out, "ProjectResults");
        add(out, root, "TotalResults").setTextContent("1");
        Element project = add(out, add(out, root, "SearchResults"), "Project");
        add(out, project, "ProjectId").setTextContent(projectId);
        add(out, project, "ProjectName").setTextContent(projectName);
        add(out, project, "Active").setTextContent(Boolean.toString(projectActive));
        return serialize(out);
    }

    void checkProject(String id) throws Failure {
        if (!projectId.equals(id)) {
            throw new Failure(404, "PROJECT_NOT_FOUND", "The project " + id + " was not found");
        }
    }

    /** Project logo, or organisation logo files/logos/organization-{id}.png; null when there is none. */
    String logoName(boolean project, String id) {
        String name = project ? "project.png" : "organization-" + id + ".png";
        return resource("files/logos/" + name) == null ? null : name;
    }

    byte[] logo(String name) {
        return resource("files/logos/" + name);
    }

    // ---- register ----

    synchronized byte[] registerSchema() {
        return serialize(copy(registerSchema));
    }

    synchronized byte[] docTypeProjectFields(String docTypeId) throws Failure {
        return wrap("ProjectFields", find(docTypeFields, docTypeId, "document type"), "ProjectField");
    }

    synchronized byte[] documentMetadata(String documentId) throws Failure {
        return serialize(copy(find(documents, documentId, "document")));
    }

    synchronized byte[] eventLog(String documentId) throws Failure {
        find(documents, documentId, "document");
        List<Element> events = eventLogs.containsKey(documentId) ? children(eventLogs.get(documentId), "CDEventLog")
                : List.of();
        Document out = newDocument();
        Element root = add(out, out, "EventLogSearch");
        root.setAttribute("TotalResults", Integer.toString(events.size()));
        Element results = add(out, root, "SearchResults");
        for (Element event : events) {
            results.appendChild(out.importNode(event, true));
        }
        return serialize(out);
    }

    synchronized byte[] registerSearch(Map<String, String> query) throws Failure {
        List<Element> hits = filter(new ArrayList<>(documents.values()), query.get("search_query"), "registered",
                "Registered", "DocumentId");
        sort(hits, query, "DocumentNumber");
        Page page = page(hits, query);
        Document out = newDocument();
        Element root = add(out, out, "RegisterSearch");
        root.setAttribute("TotalResults", Integer.toString(page.totalResults));
        root.setAttribute("TotalPages", Integer.toString(page.totalPages));
        Element results = add(out, root, "SearchResults");
        for (Element doc : page.items) {
            results.appendChild(out.importNode(doc, true));
        }
        return serialize(out);
    }

    /** Documents changed (DateModified) or with an event since the given time. */
    synchronized byte[] integrity(Map<String, String> query) throws Failure {
        String since = query.get("everythingsince");
        if (since == null) {
            throw new Failure(400, "INVALID_PARAMETER_VALUE", "everythingsince is required");
        }
        Instant from = instant(since);
        if (from == null) {
            throw new Failure(400, "INVALID_PARAMETER_VALUE", "everythingsince: not a time: " + since);
        }
        Document out = newDocument();
        Element root = add(out, out, "IntegrityCheckResults");
        int count = 0;
        for (Element doc : documents.values()) {
            String modified = text(doc, "DateModified") != null ? text(doc, "DateModified") : text(doc, "Registered");
            String lastEvent = null;
            if (eventLogs.containsKey(doc.getAttribute("DocumentId"))) {
                for (Element event : children(eventLogs.get(doc.getAttribute("DocumentId")), "CDEventLog")) {
                    String time = text(event, "EventTime");
                    if (instant(time) != null && (lastEvent == null || instant(time).isAfter(instant(lastEvent)))) {
                        lastEvent = time;
                    }
                }
            }
            boolean changed = notBefore(modified, from) || notBefore(lastEvent, from);
            if (changed) {
                Element item = add(out, root, "Document");
                item.setAttribute("id", doc.getAttribute("DocumentId"));
                if (modified != null) {
                    item.setAttribute("lastModifiedDate", modified);
                }
                if (lastEvent != null) {
                    item.setAttribute("lastEventDate", lastEvent);
                }
                count++;
            }
        }
        root.setAttribute("TotalResults", Integer.toString(count));
        return serialize(out);
    }

    /**
     * The new revision lives only in this object's maps, and no data file is written. It is
     * therefore gone once the object is rebuilt, unlike on the real instance, which stores
     * revisions.
     */
    synchronized void reviseDocument(String documentId, String newDocumentId, String revision) {
        Element old = documents.get(documentId);
        Element doc = (Element) old.cloneNode(true);
        String now = Instant.now().toString();
        doc.setAttribute("DocumentId", newDocumentId);
        setText(doc, "Revision", revision);
        setText(doc, "Registered", now);
        setText(doc, "DateModified", now);
        setText(old, "Current", "false");
        setText(old, "DateModified", now);
        documents.put(newDocumentId, doc);
        // its event log: the old one's first event (Registered), now
        Element log = (Element) eventLogs.get(documentId).cloneNode(false);
        Element registered = (Element) children(eventLogs.get(documentId), "CDEventLog").get(0).cloneNode(true);
        log.setAttribute("DocumentId", newDocumentId);
        setText(registered, "EventTime", now);
        setText(registered, "Revision", revision);
        log.appendChild(registered);
        eventLogs.put(newDocumentId, log);
        fileFolders.put(newDocumentId, fileFolders.getOrDefault(documentId, documentId));
    }

    /** The document's file, or its markup (files/documents/{id}/markup.pdf); null when there is none. */
    synchronized byte[] documentFile(String documentId, boolean markup) {
        Element doc = documents.get(documentId);
        if (doc == null) {
            return null;
        }
        String folder = "files/documents/" + fileFolders.getOrDefault(documentId, documentId) + "/";
        if (markup) {
            return resource(folder + "markup.pdf");
        }
        String name = text(doc, "Filename");
        return name == null ? null : resource(folder + name);
    }

    synchronized String documentFileName(String documentId, boolean markup) {
        return markup ? text(documents.get(documentId), "DocumentNumber") + "_markup.pdf"
                : text(documents.get(documentId), "Filename");
    }

    // ---- mail ----

    synchronized byte[] mailSchema(boolean creation) {
        return serialize(copy(creation ? mailCreationSchema : mailSearchSchema));
    }

    synchronized byte[] mailTypeFields(String mailTypeId, boolean restricted) throws Failure {
        Element type = find(mailTypeFields, mailTypeId, "mail type");
        return restricted ? wrap("RestrictedFields", type, "RestrictedField")
                : wrap("MailFormFields", type, "MailFormField");
    }

    synchronized byte[] mail(String mailId) throws Failure {
        return serialize(copy(find(mails, mailId, "mail")));
    }

    synchronized byte[] mailSearch(Map<String, String> query) throws Failure {
        String box = query.get("mail_box");
        if (box == null || !mailBoxes.containsKey(box)) {
            throw new Failure(400, "INVALID_PARAMETER_VALUE", "mail_box must be one of " + BOXES);
        }
        List<Element> inBox = new ArrayList<>();
        for (String id : mailBoxes.get(box)) {
            if (mails.containsKey(id)) {
                inBox.add(mails.get(id));
            }
        }
        List<Element> hits = filter(inBox, query.get("search_query"), "sentdate", "SentDate", "MailId");
        sort(hits, query, "MailNo");
        Page page = page(hits, query);
        Document out = newDocument();
        Element root = add(out, out, "MailSearch");
        root.setAttribute("TotalResults", Integer.toString(page.totalResults));
        root.setAttribute("TotalPages", Integer.toString(page.totalPages));
        Element results = add(out, root, "SearchResults");
        for (Element mail : page.items) {
            Element item = add(out, results, "Mail");
            add(out, item, "MailId").setTextContent(mail.getAttribute("MailId"));
            add(out, item, "MailNo").setTextContent(text(mail, "MailNo"));
            add(out, item, "Subject").setTextContent(text(mail, "Subject"));
            add(out, item, "SentDate").setTextContent(text(mail, "SentDate"));
        }
        return serialize(out);
    }

    /** The thread of the mails with this ThreadId, replies nested under the mail they answer. */
    synchronized byte[] thread(String threadId) throws Failure {
        List<Element> inThread = new ArrayList<>();
        for (Element mail : mails.values()) {
            if (threadId.equals(text(mail, "ThreadId"))) {
                inThread.add(mail);
            }
        }
        if (inThread.isEmpty()) {
            throw new Failure(400, "ENTITY_NOT_FOUND", "entity_not_found: no thread " + threadId);
        }
        inThread.sort(Comparator.comparing(m -> instant(text(m, "SentDate")), Comparator.nullsLast(Comparator.naturalOrder())));
        Document out = newDocument();
        Element root = add(out, out, "Thread");
        root.setAttribute("ThreadId", threadId);
        for (Element mail : inThread) {
            String parent = text(mail, "InRefToMailId");
            boolean top = parent == null || inThread.stream().noneMatch(m -> m.getAttribute("MailId").equals(parent));
            if (top) {
                root.appendChild(threadItem(out, mail, inThread));
            }
        }
        return serialize(out);
    }

    private Element threadItem(Document out, Element mail, List<Element> inThread) {
        Element item = out.createElement("Mail");
        String id = mail.getAttribute("MailId");
        item.setAttribute("MailId", id);
        Element inRefTo = add(out, item, "InRefTo");
        String parent = text(mail, "InRefToMailId");
        if (parent != null) {
            inRefTo.setAttribute("MailId", parent);
        }
        add(out, item, "ReplyType").setTextContent(parent != null ? "REPLY" : "ORIGINAL");
        Element replies = null;
        for (Element other : inThread) {
            if (id.equals(text(other, "InRefToMailId"))) {
                if (replies == null) {
                    replies = add(out, item, "Replies");
                }
                replies.appendChild(threadItem(out, other, inThread));
            }
        }
        return item;
    }

    /** A local file attachment of a mail, as {file name, bytes}; null when the mail has no such file. */
    synchronized Object[] mailAttachment(String mailId, String attachmentId) {
        Element mail = mails.get(mailId);
        if (mail == null) {
            return null;
        }
        for (Element attachment : attachments(mail, "LocalFileAttachment")) {
            if (attachmentId.equals(attachment.getAttribute("attachmentId"))) {
                String name = text(attachment, "FileName");
                byte[] file = resource("files/mails/" + mailId + "/" + name);
                return file == null ? null : new Object[] {name, file};
            }
        }
        return null;
    }

    // ---- update server ----

    byte[] versionsJson() {
        StringBuilder json = new StringBuilder("{\"versions\":[");
        for (int i = 0; i < versions.size(); i++) {
            json.append(i == 0 ? "" : ",").append("{\"productName\":\"").append(jsonEscape(versions.get(i)[0].trim()))
                    .append("\",\"version\":\"").append(jsonEscape(versions.get(i)[1].trim())).append("\"}");
        }
        return json.append("]}").toString().getBytes(StandardCharsets.UTF_8);
    }

    static String jsonEscape(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    // ---- list work ----

    /**
     * Applies search_query: {@code id:<id>}, or {@code <dateField>:[yyyyMMdd TO yyyyMMdd]} (either bound may be
     * {@code *}) on the date part of the item's date element. No query keeps all items.
     */
    private List<Element> filter(List<Element> items, String searchQuery, String dateField, String dateElement,
            String idAttribute) throws Failure {
        if (searchQuery == null || searchQuery.isBlank()) {
            return items;
        }
        String q = searchQuery.trim();
        List<Element> hits = new ArrayList<>();
        if (q.startsWith("id:")) {
            String id = q.substring(3).trim();
            for (Element item : items) {
                if (item.getAttribute(idAttribute).equals(id)) {
                    hits.add(item);
                }
            }
            return hits;
        }
        Matcher range = RANGE.matcher(q);
        if (!range.matches() || !range.group(1).equalsIgnoreCase(dateField)) {
            throw new Failure(400, "INVALID_PARAMETER_VALUE", "unsupported search_query: " + searchQuery);
        }
        LocalDate from = bound(range.group(2), LocalDate.MIN);
        LocalDate to = bound(range.group(3), LocalDate.MAX);
        for (Element item : items) {
            String value = text(item, dateElement);
            if (instant(value) != null) {
                LocalDate date = instant(value).atOffset(ZoneOffset.UTC).toLocalDate();
                if (!date.isBefore(from) && !date.isAfter(to)) {
                    hits.add(item);
                }
            }
        }
        return hits;
    }

    private static LocalDate bound(String value, LocalDate open) throws Failure {
        if ("*".equals(value)) {
            return open;
        }
        try {
            return LocalDate.parse(value, DateTimeFormatter.BASIC_ISO_DATE);
        } catch (DateTimeParseException e) {
            throw new Failure(400, "INVALID_PARAMETER_VALUE", "not a date yyyyMMdd: " + value);
        }
    }

    /** sort_field=docno sorts on the given element, sort_direction=DESC reverses; otherwise data order. */
    private static void sort(List<Element> items, Map<String, String> query, String numberElement) {
        if ("docno".equalsIgnoreCase(query.get("sort_field"))) {
            Comparator<Element> byNumber = Comparator.comparing(e -> String.valueOf(text(e, numberElement)));
            items.sort("DESC".equalsIgnoreCase(query.get("sort_direction")) ? byNumber.reversed() : byNumber);
        }
    }

    /**
     * search_type PAGED (the default): page_size (default 25) items of page page_number (from 1);
     * NUMBER_LIMITED: the first search_result_size (default 75) items on one page.
     */
    private static Page page(List<Element> hits, Map<String, String> query) throws Failure {
        String type = query.getOrDefault("search_type", "PAGED");
        int total = hits.size();
        if ("NUMBER_LIMITED".equalsIgnoreCase(type)) {
            int size = number(query, "search_result_size", 75);
            return new Page(hits.subList(0, Math.min(size, total)), total, total == 0 ? 0 : 1);
        }
        if (!"PAGED".equalsIgnoreCase(type)) {
            throw new Failure(400, "INVALID_PARAMETER_VALUE", "unsupported search_type: " + type);
        }
        int size = number(query, "page_size", 25);
        int pageNumber = number(query, "page_number", 1);
        int pages = (total + size - 1) / size;
        int from = Math.min((pageNumber - 1) * size, total);
        return new Page(hits.subList(from, Math.min(from + size, total)), total, pages);
    }

    private static int number(Map<String, String> query, String name, int absent) throws Failure {
        String value = query.get(name);
        if (value == null) {
            return absent;
        }
        try {
            int n = Integer.parseInt(value.trim());
            if (n < 1) {
                throw new NumberFormatException();
            }
            return n;
        } catch (NumberFormatException e) {
            throw new Failure(400, "INVALID_PARAMETER_VALUE", name + " must be a positive number: " + value);
        }
    }

    private static boolean notBefore(String time, Instant from) {
        return instant(time) != null && !instant(time).isBefore(from);
    }

    /** An xsd:dateTime (with or without offset, read as UTC without) as an Instant; null if absent or unreadable. */
    static Instant instant(String value) {
        if (value == null) {
            return null;
        }
        try {
            return OffsetDateTime.parse(value.trim()).toInstant();
        } catch (DateTimeParseException e) {
            try {
                return LocalDateTime.parse(value.trim()).toInstant(ZoneOffset.UTC);
            } catch (DateTimeParseException e2) {
                return null;
            }
        }
    }

    // ---- XML and resources ----

    private static Element find(Map<String, Element> items, String id, String what) throws Failure {
        Element item = items.get(id);
        if (item == null) {
            throw new Failure(400, "ENTITY_NOT_FOUND", "entity_not_found: no " + what + " " + id);
        }
        return item;
    }

    private byte[] wrap(String rootName, Element source, String childName) {
        Document out = newDocument();
        Element root = add(out, out, rootName);
        for (Element child : children(source, childName)) {
            root.appendChild(out.importNode(child, true));
        }
        return serialize(out);
    }

    private static List<Element> attachments(Element mail, String kind) {
        List<Element> attachments = children(mail, "Attachments");
        return attachments.isEmpty() ? List.of() : children(attachments.get(0), kind);
    }

    private static Document copy(Element element) {
        Document out = newDocument();
        out.appendChild(out.importNode(element, true));
        return out;
    }

    private static Element add(Document document, Node parent, String name) {
        Element element = document.createElement(name);
        parent.appendChild(element);
        return element;
    }

    static List<Element> children(Element parent, String name) {
        List<Element> result = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ((Element) n).getTagName().equals(name)) {
                result.add((Element) n);
            }
        }
        return result;
    }

    static String text(Element parent, String name) {
        List<Element> found = children(parent, name);
        return found.isEmpty() ? null : found.get(0).getTextContent().trim();
    }

    private static void setText(Element parent, String name, String value) {
        List<Element> found = children(parent, name);
        if (!found.isEmpty()) {
            found.get(0).setTextContent(value);
        }
    }

    private static DocumentBuilder builder() {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setFeature("http://apache.org/xml/features/dom/defer-node-expansion", false);
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            return factory.newDocumentBuilder();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Document newDocument() {
        return builder().newDocument();
    }

    static byte[] serialize(Document document) {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            transformer.transform(new DOMSource(document), new StreamResult(out));
            return out.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Loads a data XML file with ${projectId} and ${projectName} filled in; returns its root element. */
    private Element xml(String name) throws IOException {
        byte[] bytes = resource(name);
        if (bytes == null) {
            throw new IOException("missing data file " + DATA + name);
        }
        String text = new String(bytes, StandardCharsets.UTF_8).replace("${projectId}", projectId)
                .replace("${projectName}", projectName.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;"));
        try {
            return builder().parse(new InputSource(new StringReader(text))).getDocumentElement();
        } catch (Exception e) {
            throw new IOException("unreadable data file " + DATA + name, e);
        }
    }

    private static Properties properties(String name) throws IOException {
        Properties properties = new Properties();
        try (InputStream in = InstanceData.class.getResourceAsStream(DATA + name)) {
            if (in == null) {
                throw new IOException("missing data file " + DATA + name);
            }
            properties.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
        }
        return properties;
    }

    static byte[] resource(String name) {
        if (name.contains("..")) {
            return null;
        }
        try (InputStream in = InstanceData.class.getResourceAsStream(DATA + name)) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            return null;
        }
    }
}
