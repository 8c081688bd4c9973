/*
 * Lists the distinct field names across all segments of a Lucene index and drops those ending in
 * "sort" or on a fixed blacklist. The result is cached in static fields keyed by the reader's
 * hashCode, so repeat calls with the same reader skip the scan.
 */
package com.soldenor.lcpa.ap.backend.utils.datafilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.lucene.index.FieldInfo;
import org.apache.lucene.index.FieldInfos;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.LeafReaderContext;

public class LuceneFieldsProvider {

  public static String[] blackListFields = {
          "richMailText", "richMailTextsort",
          "filesAreDownloaded", "filesAreDownloadedsort",
          "inInBox", "inInBoxsort",
          "inSentBox", "inSentBoxsort",
          "inDraftBox", "inDraftBoxsort",
          "emlGenerated", "emlGeneratedsort",
          "pdfGenerated", "pdfGeneratedsort",
          "faxLog", "faxLogsort"

  };

  public static String[] cachedList = null;
  public static int readerHash = 0;

  public static synchronized String[] getFieldsForEntity(Class clazz, IndexReader reader) {
    System.out.println("--==-- getting fields from index...");
    if (readerHash == reader.hashCode())
      return cachedList;
    String[] fieldNames = getFieldNames(reader);
    fieldNames = Arrays.stream(fieldNames).filter(x -> !x.endsWith("sort") && !Arrays.asList(blackListFields).contains(x)).toArray(String[]::new);
    for (String s : fieldNames) {
      System.out.println("--==-- fieldNames: " + s);
    }
    readerHash = reader.hashCode();
    cachedList = fieldNames;
    return fieldNames;
  }

  // Collects the field names of all index segments
  public static String[] getFieldNames(IndexReader reader) {
    List<String> fieldNames = new ArrayList<>();
    // A field present in several segments is listed only once.
    for (LeafReaderContext readerCtx : reader.leaves()) {
      FieldInfos fields = readerCtx.reader().getFieldInfos();
      for (FieldInfo field : fields) {
        // List.contains keeps first-seen order but scans linearly, so the cost grows with the
        // number of distinct fields.
        if (!fieldNames.contains(field.name))
          fieldNames.add(field.name);
      }
    }
    return fieldNames.toArray(new String[fieldNames.size()]);
  }

}
