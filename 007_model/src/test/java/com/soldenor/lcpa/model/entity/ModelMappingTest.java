/*
 * Round-trips a document with a keyed project field, and a mail with sender, project details and
 * one attachment, through three entity managers. Each read therefore starts from a fresh
 * persistence context and goes to the database. The middle transaction changes the attachment only
 * through a bulk JPQL update, which skips the first-level cache, so the final read checks that the
 * columns themselves were written. The field type is persisted first so that the field value
 * points at a managed row.
 */
package com.soldenor.lcpa.model.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.soldenor.lcpa.model.entity.lcpa.Document;
import com.soldenor.lcpa.model.entity.lcpa.FieldType;
import com.soldenor.lcpa.model.entity.lcpa.FieldValue;
import com.soldenor.lcpa.model.entity.lcpa.LocalFileAttachment;
import com.soldenor.lcpa.model.entity.lcpa.Mail;
import com.soldenor.lcpa.model.entity.lcpa.MailProjectDetails;
import com.soldenor.lcpa.model.entity.lcpa.MailUserInfo;
import com.soldenor.lcpa.model.entity.lcpa.enums.FieldTypeClass;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.hibernate.jpa.HibernatePersistenceProvider;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;

/**
 * Boots Hibernate over both entity packages on an H2 PageStore database with the ARCHIVE schema,
 * as the program's persistence units do, and stores and reloads a document and a mail.
 */
class ModelMappingTest {

    @Test
    void documentAndMailPersistAndReadBack() {
        // MV_STORE=FALSE selects the PageStore engine, DB_CLOSE_DELAY=-1 keeps the in-memory
        // database alive across the three entity managers, and INIT creates the ARCHIVE schema
        // before Hibernate builds tables in it.
        DriverManagerDataSource dataSource = new DriverManagerDataSource(
                "jdbc:h2:mem:model;MV_STORE=FALSE;DB_CLOSE_DELAY=-1;INIT=CREATE SCHEMA IF NOT EXISTS ARCHIVE", "sa", "");
        LocalContainerEntityManagerFactoryBean factoryBean = new LocalContainerEntityManagerFactoryBean();
        factoryBean.setDataSource(dataSource);
        factoryBean.setPersistenceUnitName("persistenceUnitAR");
        factoryBean.setPersistenceProviderClass(HibernatePersistenceProvider.class);
        factoryBean.setPackagesToScan("com.soldenor.lcpa.model.entity.lcpa", "com.soldenor.lcpa.model.entity.info");
        Properties properties = new Properties();
        properties.setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect");
        properties.setProperty("hibernate.default_schema", "ARCHIVE");
        // "create" builds the tables from the entity mappings at boot, so the test needs no schema
        // scripts.
        properties.setProperty("hibernate.hbm2ddl.auto", "create");
        factoryBean.setJpaProperties(properties);
        // The factory bean is used outside a Spring context, so afterPropertiesSet must be called
        // by hand to build the EntityManagerFactory before getObject.
        factoryBean.afterPropertiesSet();
        EntityManagerFactory emf = factoryBean.getObject();

        EntityManager em = emf.createEntityManager();
        em.getTransaction().begin();
        FieldType fieldType = new FieldType();
        fieldType.setIdentifier("Discipline");
        fieldType.setFieldTypeClass(FieldTypeClass.PROJECTFIELD_TYPE);
        em.persist(fieldType);

        Document document = new Document();
        document.setDocumentId("DOC-1");
        FieldValue fieldValue = new FieldValue();
        fieldValue.setValue("Civil");
        fieldValue.setFieldType(fieldType);
        // Both sides of the link are set: the value's document reference fills DOCUMENT_ID, and
        // the map entry below supplies the MAPKEY.
        fieldValue.setDocument(document);
        document.setProjectFields(new HashMap<>());
        document.getProjectFields().put("Discipline", fieldValue);
        em.persist(document);

        Mail mail = new Mail();
        mail.setMailId("MAIL-1");
        mail.setMailData("<p>body</p>");
        MailProjectDetails projectDetails = new MailProjectDetails();
        projectDetails.setName("Project");
        mail.setProjectDetails(projectDetails);
        MailUserInfo sender = new MailUserInfo();
        sender.setName("Ann Author");
        sender.setUserId("42");
        mail.setFromUserDetails(sender);
        LocalFileAttachment file = new LocalFileAttachment();
        file.setAttachmentId("ATT-1");
        file.setFileName("drawing.pdf");
        mail.setLocalFileAttachments(new HashSet<>());
        mail.getLocalFileAttachments().add(file);
        // merge returns a managed copy, so the generated attachment id is read from that copy; the
        // detached file object passed in keeps an unset id.
        Long fileId = em.merge(mail).getLocalFileAttachments().iterator().next().getId();
        em.getTransaction().commit();
        em.close();

        // The bulk update runs in its own transaction, because executeUpdate throws without an
        // active one.
        em = emf.createEntityManager();
        em.getTransaction().begin();
        // The statement the mail download client runs once a file is on disk.
        em.createQuery("UPDATE LocalFileAttachment SET downloaded=:downloaded, localFilePath=:localFilePath WHERE id=:id")
                .setParameter("id", fileId).setParameter("downloaded", true).setParameter("localFilePath", "files/drawing.pdf")
                .executeUpdate();
        em.getTransaction().commit();
        em.close();

        // A third entity manager starts with an empty cache, so the reads below come from the
        // database and show the bulk update's values.
        em = emf.createEntityManager();
        Document storedDocument = em.createQuery("SELECT d FROM Document d WHERE d.documentId = :id", Document.class)
                .setParameter("id", "DOC-1").getSingleResult();
        // The map is keyed by the same string used at put time, here "Discipline".
        FieldValue storedValue = storedDocument.getProjectFields().get("Discipline");
        assertEquals("Civil", storedValue.getValue());
        assertEquals("Discipline", storedValue.getFieldType().getIdentifier());

        Mail storedMail = em.createQuery("SELECT m FROM Mail m WHERE m.mailId = :id", Mail.class)
                .setParameter("id", "MAIL-1").getSingleResult();
        assertEquals("Ann Author", storedMail.getFromUserDetails().getName());
        assertEquals("Project", storedMail.getProjectDetails().getName());
        LocalFileAttachment storedFile = storedMail.getLocalFileAttachments().iterator().next();
        assertEquals("files/drawing.pdf", storedFile.getLocalFilePath());
        assertEquals(true, storedFile.isDownloaded());
        em.close();
        // The factory is closed last; with DB_CLOSE_DELAY=-1 the in-memory database itself
        // outlives it.
        emf.close();
    }
}
