/*
 * Builds an XLSX index sheet in memory, one row per mail or document, and writes it into an
 * "index" folder under the given files folder. The expected order is the constructor, setupIndex
 * for the styles, createHeaderRow, createRow for each item, optionally hideEmptyColumns, then
 * writeToIndex once. createHeaderRow seeds colIndexMap with a zero count per column. createRow
 * raises a column's count whenever it writes a non-empty value, and hideEmptyColumns hides the
 * columns whose count is still zero. rowNum is shared by all the writing methods and holds the
 * index of the next free row.
 */
package com.soldenor.lcpa.ap.backend.indexing;

import com.soldenor.lcpa.model.entity.lcpa.Document;
import com.soldenor.lcpa.model.entity.lcpa.Mail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExcelIndexer {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExcelIndexer.class);

    private SXSSFWorkbook wb;

    private SXSSFSheet sheet;

    private CreationHelper createHelper;

    private List<String> headers;

    /**
     * Index of the next row to create; header rows, data rows and the autofilter range in
     * writeToIndex all use it.
     */
    private int rowNum;

    /**
     * Next column to fill; createRow resets it to zero, but createHeaderRow starts from its
     * current value, which is zero only before the first data row.
     */
    private int cellNum;

    private Row row;

    private CellStyle hlinkStyle;

    private CellStyle titleStyle;

    private CellStyle dateStyle;

    private String indexFolder;

    private String archiveFilesFolder;

    /**
     * Maps each header column index to the number of data rows in which createCell found a
     * non-empty value; the extra recipient rows of a mail are not counted.
     */
    private Map<Integer, Integer> colIndexMap;

    public Map<Integer, Integer> getColIndexMap() {
        return colIndexMap;
    }

    public void setColIndexMap(Map<Integer, Integer> colIndexMap) {
        this.colIndexMap = colIndexMap;
    }

    public ExcelIndexer(List<String> headers, String sheetName, String filesFolder) {

        this.headers = headers;
        this.rowNum = 0;
        this.cellNum = 0;

        // Create a Workbook
        wb = new SXSSFWorkbook();
        sheet = wb.createSheet(sheetName);

        createHelper = wb.getCreationHelper();

        // Every row must stay reachable because hideEmptyColumns reads rows 0 and 1 and groupRow
        // outlines earlier rows after later ones are added; flushed rows could no longer be read.
        sheet.setRandomAccessWindowSize(-1); // Keep all rows in memory
        // Hyperlinks are written relative to indexFolder, so the index and archivefiles folders
        // must keep this sibling layout for the links to resolve.
        indexFolder = filesFolder + File.separator + "index";
        archiveFilesFolder = filesFolder + File.separator + "archivefiles";
    }

    public void setupIndex() {

        // Create a Font for styling hyperlink
        hlinkStyle = wb.createCellStyle();
        Font hlinkFont = wb.createFont();
        hlinkFont.setUnderline(Font.U_SINGLE);
        hlinkFont.setColor(IndexedColors.BLUE.getIndex());
        hlinkStyle.setFont(hlinkFont);

        // Create a Font for styling header cells
        titleStyle = wb.createCellStyle();
        Font titleFont = wb.createFont();
        titleFont.setBold(true);
        titleStyle.setFont(titleFont);

        // style for DateTime
        dateStyle = wb.createCellStyle();
        // createCell applies this style to LocalDateTime values so Excel shows them as dates
        // rather than serial numbers.
        dateStyle.setDataFormat(createHelper.createDataFormat().getFormat("yyyy/mm/dd hh:mm:ss"));
    }

    public boolean writeToIndex(String filename) throws IOException {
        boolean success = false;

        String filePath = indexFolder + File.separator + filename;

        try (FileOutputStream outputStream = new FileOutputStream(filePath)) {
            // The filter spans from the header row to the last written row (rowNum - 1) and across
            // every header column.
            sheet.setAutoFilter(new CellRangeAddress(0, rowNum - 1, 0, headers.size() - 1));
            LOGGER.debug("Writing to file - {}", filePath);
            wb.write(outputStream);
            // The workbook is closed below, so this indexer cannot write again. The method returns
            // true or throws, never false.
            success = true;
        } finally {
            // Close and dispose run even when writing throws; dispose removes the temporary files
            // of the streaming workbook.
            try {
                wb.close();
            } finally {
                wb.dispose();
            }
        }

        return success;
    }

    public void hideEmptyColumns() {
        // Hide the empty columns
        for (Map.Entry<Integer, Integer> entry : colIndexMap.entrySet()) {
            // A zero count means no data row held a non-empty value, and createCell treats zero
            // numbers as empty.
            if (entry.getValue() == 0) {
                Cell hcell = null;

                Cell hnumCell = null;
                boolean numericCell = false;
                Row hRow = sheet.getRow(0);
                Row hfirstRow = sheet.getRow(1);
                // header cell of the column
                if (hRow != null)
                    hcell = hRow.getCell(entry.getKey());
                // check whether the first data row holds a numeric zero in this column
                if (hfirstRow != null) {
                    hnumCell = hfirstRow.getCell(entry.getKey());
                    if (hnumCell != null && CellType.NUMERIC.equals(hnumCell.getCellType()) && hnumCell.getNumericCellValue() == 0)
                        numericCell = true;
                }
                // keep the header of a numeric-zero column, blank it out otherwise
                if (!numericCell && hcell != null) hcell.setBlank();
                // The column is hidden whether or not its header text was kept.
                sheet.setColumnHidden(entry.getKey(), true);
            }
        }
    }

    /**
     * Writes one data row. The first property must be a String, and a hyperlink column is inserted
     * after it, so property i lands in column i + 1. Example: [name, a, b] puts name in column 0,
     * the link in column 1, and a and b in columns 2 and 3.
     */
    public void createRow(List<Object> properties, Object object, boolean isPdfIndex) {
        boolean flag;
        row = sheet.createRow(rowNum);
        cellNum = 0;

        for (Object property : properties) {
            Cell cell = row.createCell(cellNum++);

            if (cellNum == 1) {
                // The cast throws ClassCastException if the first property is not a String.
                cell.setCellValue((String) property);
            }

            flag = createCell(property, cell);
            if (flag && colIndexMap.containsKey(cell.getColumnIndex())) {
                int oldVal = colIndexMap.get(cell.getColumnIndex());
                colIndexMap.replace(cell.getColumnIndex(), oldVal + 1);
            }

            if (cellNum == 1) {
                cell = row.createCell(cellNum++);
                // Builds HYPERLINK("path","name") pointing at the item's file relative to the
                // index folder; quotes in either value are doubled so each stays a single string
                // literal.
                cell.setCellFormula("HYPERLINK(\"" + toFormulaStringLiteral(getMailOrDocRelativePath(object, isPdfIndex)) + "\",\"" + toFormulaStringLiteral(property) + "\")");
                cell.setCellStyle(hlinkStyle);
                // The link column is counted for every row, so once any data row exists it is
                // never hidden as empty.
                if (colIndexMap.containsKey(cell.getColumnIndex())) {
                    int oldVal = colIndexMap.get(cell.getColumnIndex());
                    colIndexMap.replace(cell.getColumnIndex(), oldVal + 1);
                }
            }
        }
        LOGGER.debug("Row Number: {}", rowNum);
        rowNum = rowNum + 1;
        if (object instanceof Mail) {
            // For mails, properties 5 and 6 are the recipient and recipient-organization lists;
            // after the one-column shift they sit in columns 6 and 7, where createCell shows only
            // the first entry of each.
            List<?> recipients = (List<?>) properties.get(5);
            List<?> recipientsOrg = (List<?>) properties.get(6);

            // Each further recipient gets its own row under the main row with only columns 6 and 7
            // filled, and these rows are grouped. Example: main row 4 with three recipients adds
            // rows 5 and 6, groups 5 to 6 and leaves rowNum at 7. recipientsOrg needs at least as
            // many entries as recipients.
            if (recipients != null && recipients.size() > 1) {
                int groupStartRow = rowNum;
                for (int i = 1; i < recipients.size(); i++) {
                    row = sheet.createRow(rowNum);
                    createCell(recipients.get(i), row.createCell(6));
                    createCell(recipientsOrg.get(i), row.createCell(7));
                    ++rowNum;
                }
                sheet.groupRow(groupStartRow, rowNum - 1);
                // Puts the outline's summary toggle on the mail row above the group instead of
                // below it.
                sheet.setRowSumsBelow(false);
            }
        }
    }

    /**
     * Returns the item's file path relative to the index folder: for a document, under
     * archivefiles; for a mail, under the eml or pdf subfolder of the index, chosen by isPdfIndex.
     * Returns null when the matching path is null or the object is neither type.
     */
    private String getMailOrDocRelativePath(Object object, boolean isPdfIndex) {
        if (object instanceof Document) {
            Document document = (Document) object;
            if (document.getLocalDocumentFilePath() != null) {
                File f = new File(archiveFilesFolder + File.separator + document.getLocalDocumentFilePath());
                return getRelativePath(f, indexFolder);
            }
        } else if (object instanceof Mail) {
            Mail mail = (Mail) object;
            if (!isPdfIndex && mail.getEmlFilePath() != null) {
                File f = new File(indexFolder + File.separator + "eml" + File.separator + mail.getEmlFilePath());
                return getRelativePath(f, indexFolder);
            } else if (isPdfIndex && mail.getPdfFilePath() != null) {
                File f = new File(indexFolder + File.separator + "pdf" + File.separator + mail.getPdfFilePath());
                return getRelativePath(f, indexFolder);
            }
        }
        return null;
    }

    /**
     * Doubles every quote, which is how Excel formulas escape quotes inside string literals: a"b
     * becomes a""b.
     */
    private static String toFormulaStringLiteral(Object value) {
        return String.valueOf(value).replace("\"", "\"\"");
    }

    /**
     * Relativizes against baseFolder and turns backslashes into forward slashes so Windows paths
     * also give slash-separated links. Example: with base /x/index and file /x/archivefiles/a.pdf
     * the result is ../archivefiles/a.pdf.
     */
    private String getRelativePath(File f, String baseFolder) {
        Path pathToFile = Paths.get(f.getAbsolutePath());
        Path pathToDestFolder = Paths.get(baseFolder);
        return String.valueOf(pathToDestFolder.relativize(pathToFile)).replace("\\", "/");
    }

    /**
     * Writes the headers as bold cells in the current row and starts a fresh zero count for each
     * column; createRow reads that map, so this must run before it.
     */
    public void createHeaderRow() {
        row = sheet.createRow(rowNum);
        colIndexMap = new HashMap<>();// Create a new map for each sheet

        // Create cells
        for (String header : headers) {
            Cell titleCell = row.createCell(cellNum++);
            titleCell.setCellValue(header);
            titleCell.setCellStyle(titleStyle);
            colIndexMap.put(titleCell.getColumnIndex(), 0);
        }
        LOGGER.debug("Headers created");
        rowNum = rowNum + 1;
    }

    /**
     * Writes property into cell by its type and returns whether it counts as non-empty: a
     * non-empty String, a non-zero Integer or Long, any LocalDateTime, any Boolean (shown as a
     * check or cross mark), or a List whose first element is a non-empty String. For null or any
     * other type the cell is left as created and the result is false.
     */
    private boolean createCell(Object property, Cell cell) {
        boolean cellValueSet = false;

        if (property instanceof String) {
            cell.setCellValue((String) property);

            if (cell.getStringCellValue() != null && !cell.getStringCellValue().isEmpty()) {
                cellValueSet = true;
            }
        } else if (property instanceof Integer) {
            cell.setCellValue((Integer) property);

            if (cell.getNumericCellValue() != 0) {
                cellValueSet = true;
            }
        } else if (property instanceof Long) {
            cell.setCellValue((Long) property);

            if (cell.getNumericCellValue() != 0) {
                cellValueSet = true;
            }
        } else if (property instanceof LocalDateTime) {
            LocalDateTime ldt = (LocalDateTime) property;
            DateTimeFormatter format = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss");
            // the formatted String is not used
            ldt.format(format);
            cell.setCellValue(ldt);
            cell.setCellStyle(dateStyle);

            if (cell.getLocalDateTimeCellValue() != null) {
                cellValueSet = true;
            }
        } else if (property instanceof Boolean) {
            if (Boolean.TRUE.equals(property)) {
                cell.setCellValue("\u2713");
            } else {
                cell.setCellValue("\u2717");
            }

            if (cell.getStringCellValue() != null && !cell.getStringCellValue().isEmpty()) {
                cellValueSet = true;
            }
        } else if (property instanceof List<?>) {
            List<?> properties = (List<?>) property;
            if (!properties.isEmpty()) {
                cell.setCellValue((String) properties.get(0));

                if (cell.getStringCellValue() != null && !cell.getStringCellValue().isEmpty()) {
                    cellValueSet = true;
                }
            }
        }
        return cellValueSet;
    }
}
