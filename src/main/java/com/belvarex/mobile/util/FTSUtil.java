/*
 * Builds and queries a word-stem index kept in each table's "_fts_terms" (term, termid) and
 * "_fts_rec" (termid, docid) tables. Text is split into words, cleaned, lowercased and reduced to
 * stems by a locale-specific stemmer. fillFTS reads the rows queued in "_fts_proc", stems the
 * named columns, adds any missing terms, writes term/doc pairs and empties the queue in one
 * transaction. createFTSClause turns groups of search stems into nested docid subqueries: a
 * document must match at least one term of every group kept. The word iterator and stemmer are
 * static and shared by all callers.
 */
package com.belvarex.mobile.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.dratanex.util.MapBuilder;
import com.dratanex.util.StringUtil;
import com.belvarex.mobile.db.CrittercismSQLiteTransactionListener;

import java.text.BreakIterator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.tartarus.snowball.SnowballStemmer;
import org.tartarus.snowball.ext.dutchStemmer;
import org.tartarus.snowball.ext.englishStemmer;
import org.tartarus.snowball.ext.frenchStemmer;
import org.tartarus.snowball.ext.germanStemmer;
import org.tartarus.snowball.ext.norwegianStemmer;
import org.tartarus.snowball.ext.spanishStemmer;
import org.tartarus.snowball.ext.swedishStemmer;

/**
 * Utility for full text search.
 */
public class FTSUtil {
  /**
   * Created on first use with the locale passed to that call and reused afterwards; only its text
   * is reset for each input string.
   */
  private static BreakIterator breakIter;
  /**
   * Chosen once from stemmerMap on first use, so later calls with another locale still stem with
   * the first stemmer.
   */
  private static SnowballStemmer stemmer;
  /**
   * Only these locales have a stemmer; any other locale makes getStemmedWords throw when the
   * stemmer is first created.
   */
  private static final Map<Locale, Class<? extends SnowballStemmer>> stemmerMap = new MapBuilder<Locale, Class<? extends SnowballStemmer>>()
      .put(new Object[]{new Locale("en", "US"), englishStemmer.class},
           new Object[]{new Locale("de", "DE"), germanStemmer.class},
           new Object[]{new Locale("en", "CA"), englishStemmer.class},
           new Object[]{new Locale("en", "GB"), englishStemmer.class},
           new Object[]{new Locale("en", "AU"), englishStemmer.class},
           new Object[]{new Locale("fr", "CA"), frenchStemmer.class},
           new Object[]{new Locale("fr", "FR"), frenchStemmer.class},
           new Object[]{new Locale("nl", "nl"), dutchStemmer.class},
           new Object[]{new Locale("sv", "SE"), swedishStemmer.class},
           new Object[]{new Locale("es", "ES"), spanishStemmer.class},
           new Object[]{new Locale("nl", "BE"), dutchStemmer.class},
           new Object[]{new Locale("fr", "BE"), frenchStemmer.class})
      .toMap();


  public static String createFTSClause(String table, List<Set<String>> expandedSearchTerms) {
    return createFTSClause(table, expandedSearchTerms, null);
  }

  /**
   * Create the sql select statement block.
   *
   * @param table        Table name to append "_fts_rec".
   * @param subselect    valid sql SELECT statement block returning record ids (docids)
   */
  public static String createFTSClause(String table, List<Set<String>> expandedSearchTerms,
                                       String subselect) {
    return createFTSClause(Locale.getDefault(), table, expandedSearchTerms, subselect);
  }

  /**
   * The locale parameter is not used in building the clause. Sets are combined with AND; e.g.
   * three kept sets A, B and C give "select docid from (A) where docid in (B) and docid in (C)".
   * If every set is skipped, the result is an empty string.
   */
  public static String createFTSClause(Locale locale, String table,
                                       List<Set<String>> expandedSearchTerms, String subselect) {
    StringBuilder sql = new StringBuilder();
    int andCount = 0;
    for (Set<String> expandedSearchTermsSet : expandedSearchTerms) {
      // Empty sets are always dropped. After the first kept set, a set holding one term shorter
      // than two characters is also dropped, because a one-letter LIKE '%x%' would match almost
      // every term.
      if (expandedSearchTermsSet.isEmpty()
          || (andCount > 0 && expandedSearchTermsSet.size() == 1 && (expandedSearchTermsSet.iterator().next()).length() < 2)) {
        continue;
      }
      // The first kept set becomes the source of the outer select, and every later set narrows it,
      // so andCount counts kept sets, not loop passes.
      switch (andCount) {
        case 0:
          sql.append("select docid from ");
          break;
        case 1:
          sql.append(" where docid in ");
          break;
        default:
          sql.append(" and docid in ");
          break;
      }
      sql.append(" (");
      buildSelect(sql, table, expandedSearchTermsSet, subselect);
      sql.append(")");
      andCount++;
    }
    return sql.toString();
  }

  private static void buildSelect(StringBuilder sb, String table, Set<String> searchTerms, String subselect) {
    // For table "recipe" and terms {"chick"} this gives "select docid from recipe_fts_rec where
    // termid in (select termid from recipe_fts_terms where term like '%chick%' ESCAPE '\')". Any
    // term matches anywhere inside a stored term.
    sb.append("select docid from ").append(table).append("_fts_rec")
        .append(" where termid in (select termid from ").append(table).append("_fts_terms").append(" where ");
    boolean first = true;
    for (String term : searchTerms) {
      if (!first) sb.append(" or ");
      first = false;
      // A term that is exactly "%" is escaped so it matches a literal percent sign rather than
      // every term. Quotes are doubled so the term stays inside its SQL string literal.
      if (term.equals("%")) term = "\\%";
      term = term.replace("'", "''");
      sb.append("term like '%").append(term).append("%'");
    }
    // Closes the termid subquery and sets backslash as the escape character that the "\%"
    // replacement above relies on.
    sb.append(" ESCAPE '\\')");

    // The caller's subselect is pasted in unchanged and further limits the docids for this one
    // set.
    if (!StringUtil.isEmpty(subselect)) {
      sb.append(" and docid in (" + subselect + ")");
    }
  }

  /**
   * Get a list of stemmed words for the default locale. This method uses a cached breakIterator and stemmer.
   *
   * @param searchTerms  string to parse
   */
  public static Set<String> getStemmedWords(String... searchTerms) {
    return getStemmedWords(Locale.getDefault(), searchTerms);
  }

  public static Set<String> getStemmedWords(Locale locale, String... searchTerms) {
    return getStemmedWords(locale, null, searchTerms);
  }

  /**
   * Returns the distinct stems of all input strings; empty inputs are skipped. When stemCacheMap
   * is given, it maps each cleaned word to its stem and is filled as new words are stemmed, so
   * repeated words across many rows are stemmed once.
   */
  public static Set<String> getStemmedWords(Locale locale, Map<String, String> stemCacheMap, String... searchTerms) {
    Set<String> expandedSearchTerms = new HashSet<String>();

    for (String searchTerm : searchTerms) {
      if (StringUtil.isEmpty(searchTerm)) continue;

      if (breakIter == null) {
        breakIter = BreakIterator.getWordInstance(locale);
      }
      // setText also resets the shared iterator, so each input string is segmented from its start.
      breakIter.setText(searchTerm);
      // Set the text (iterator also seems to implicitly reset to beginning.)
      if (stemmer == null) {
        Class<? extends SnowballStemmer> stemClass = stemmerMap.get(locale);
        if (stemClass == null) {
          throw new RuntimeException("Could not find stemmer for locale: " + locale);
        }
        try {
          stemmer = stemClass.newInstance();
        } catch (Exception e) {
          throw new RuntimeException("Could not instantiate stemmer: " + e, e);
        }
      }
      // Walks word-break boundaries pairwise: each segment runs from one boundary to the next,
      // until next() returns DONE. Segments that are only spaces clean to an empty string and are
      // skipped below.
      for (int start = breakIter.first(), end; (end = breakIter.next()) != BreakIterator.DONE; start = end) {
        if (end <= searchTerm.length()) {
          // Lowercasing uses the given locale, so the same word gives the same cache key and stem
          // whatever its case in the source text.
          String word = fastClean(searchTerm, start, end).toLowerCase(locale);
          if (StringUtil.isEmpty(word)) continue;

          String stemmedWord = null;
          if (stemCacheMap != null) {
            stemmedWord = stemCacheMap.get(word);
          }
          if (stemmedWord == null) {
            stemmer.setCurrent(word);
            stemmer.stem();
            stemmedWord = stemmer.getCurrent();
            if (stemCacheMap != null) {
              stemCacheMap.put(word, stemmedWord);
            }
          }
          expandedSearchTerms.add(stemmedWord);
        }
      }
    }

    return expandedSearchTerms;
  }


  /**
   * Returns the segment [strStart, strEnd) of s with leading and trailing spaces removed and
   * apostrophes turned into underscores. Only the plain space character is trimmed.
   */
  private static String fastClean(String s, int strStart, int strEnd) {
    String returnString;
    boolean changed = false;
    int start = 0;
    int end = strEnd - strStart;
    char[] c = new char[end];

    s.getChars(strStart, strEnd, c, 0);

    while (start < end && c[start] == ' ') {
      start++;
    }

    while (end > start && c[end - 1] == ' ') {
      end--;
    }

    // Compares with the whole string's length, so a segment shorter than s always gets a new
    // string. Only a segment that covers all of s, needs no trim and has no apostrophe returns s
    // itself. For example, "eggs" cut from "eggs and ham" gives new "eggs", and the whole word
    // "don't" gives "don_t".
    if (start != 0 || end != s.length()) {
      changed = true;
    }

    for (int i = start; i < end; i++) {
      char ch = c[i];
      switch (ch) {
        case '\'':
          c[i] = '_';
          changed = true;
          break;
      }
    }

    if (start == end) {
      returnString = "";
    } else if (changed) {
      returnString = new String(c, start, end - start);
    } else {
      returnString = s;
    }

    return returnString;
  }

  /**
   * Full text search index creation.
   *
   * @param locale
   * @param tableGroup
   * @param columns
   */
  public static int fillFTS(Context context, SQLiteDatabase database, Locale locale, FTSGroup tableGroup, String... columns) {
    // Returns the number of rows read from the "_fts_proc" queue for this group. Columns are
    // selected without a table prefix, so each name must be unique across the primary and joined
    // tables.
    int count = 0;
    String table = tableGroup.getPrimaryTablename();
    String idColumn = tableGroup.getPrimaryIdColumn();
    StringBuilder sql = new StringBuilder("select ");
    sql.append(idColumn).append(",");
    for (String column : columns) {
      sql.append(column).append(",");
    }
    // Drops the trailing comma left by the column loop.
    sql.setLength(sql.length() - 1);
    sql.append(" from ");
    // The queue supplies docids, and the left join fetches each row's text from the primary table
    // aliased "t" and from the group's joined tables.
    sql.append(table).append("_fts_proc")
       .append(" p left join ").append(table).append(" t on p.docid = t.").append(idColumn)
       .append(tableGroup.getJoin("t"));
    Cursor cursor = null;
    String[] cols = new String[columns.length];
    Map<String, List<Long>> ftsMap = new HashMap<String, List<Long>>();
    List<Long> idList = new LinkedList<Long>();
    try {
      Map<String, String> stemCacheMap = new HashMap<String, String>();
      try {
        cursor = database.rawQuery(sql.toString(), new String[0]);
        count = cursor.getCount();
        while (cursor != null && cursor.moveToNext()) {
          long id = cursor.getLong(0);
          for (int i = 0; i < columns.length; i++) {
            cols[i] = cursor.getString(i + 1);
          }
          // All columns of one row are stemmed together into one set, so a document is listed at
          // most once per stem in ftsMap.
          Set<String> stemmedWords = FTSUtil.getStemmedWords(locale, stemCacheMap, cols);
          for (String s : stemmedWords) {
            List<Long> list = ftsMap.get(s);
            if (list == null) {
              list = new LinkedList<Long>();
              ftsMap.put(s, list);
            }
            list.add(id);
          }
          idList.add(id);
        }
      } finally {
        if (cursor != null) {
          cursor.close();
        }
      }
      // With no stems at all, nothing is written and the "_fts_proc" rows are left in place, even
      // if rows were read.
      if (ftsMap.isEmpty()) {
        return 0;
      }

      // Get all the term ids for this set
      sql.setLength(0);
      sql.append("select termid, term from ").append(table).append("_fts_terms")
         .append(" where term in (");
      // Builds an IN list of every collected stem so existing term ids are fetched in one query.
      for (Iterator<String> itor = ftsMap.keySet().iterator(); itor.hasNext(); ) {
        String word = itor.next();
        sql.append("'").append(word).append("',");
      }
      sql.setLength(sql.length() - 1);
      sql.append(")");
      Map<String, Integer> termMap = new HashMap<String, Integer>();
      Set<String> nonExistentTerms = new HashSet<String>();
      try {
        cursor = database.rawQuery(sql.toString(), new String[0]);
        // Starts with every stem and removes each one the query returns, leaving only the stems
        // that still need a term row.
        nonExistentTerms.addAll(ftsMap.keySet());
        while (cursor != null && cursor.moveToNext()) {
          int termid = cursor.getInt(0);
          String term = cursor.getString(1);
          termMap.put(term, termid);
          nonExistentTerms.remove(term);
        }
      } finally {
        if (cursor != null) {
          cursor.close();
        }
      }

      try {
        // The term inserts, record inserts and queue delete form one transaction, so a failure
        // part way through leaves none of them applied.
        database.beginTransactionWithListener(new CrittercismSQLiteTransactionListener(FTSUtil.class.getName() + ".fillFTS"));

        // Create the new terms
        SQLiteStatement insertFTSstmt = database.compileStatement("insert into " + table + "_fts_terms" + " (term) values (?)");
        for (Iterator<String> itor = nonExistentTerms.iterator(); itor.hasNext(); ) {
          String s = itor.next();
          insertFTSstmt.bindString(1, s);
          // Stores the row ID that executeInsert returns as the new term's id, so the rec rows
          // below assume termid equals the row ID of "_fts_terms".
          int id = (int) insertFTSstmt.executeInsert();
          termMap.put(s, id);
        }

        // Create the fts records
        insertFTSstmt = database.compileStatement("insert into " + table + "_fts_rec" + " (termid, docid) values (?,?)");
        for (Map.Entry<String, List<Long>> entry : ftsMap.entrySet()) {
          // Every key now has an id, either found by the lookup or created above, so this unboxing
          // has a value.
          int termId = termMap.get(entry.getKey());
          for (Long docid : entry.getValue()) {
            insertFTSstmt.bindLong(1, termId);
            insertFTSstmt.bindLong(2, docid);
            insertFTSstmt.executeInsert();
          }
        }

        // Delete the ids from the fts proc table.
        database.execSQL("delete from " + table + "_fts_proc");

        database.setTransactionSuccessful();
      } finally {
        // On Android, ending a transaction that was never marked successful rolls back all the
        // inserts and the delete.
        database.endTransaction();
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return count;
  }

  /**
   * Fill the full text search indexes.
   *
   * @param database database
   */
  public static int fillFTS(Context context, SQLiteDatabase database) {
    return fillFTS(context, database, Locale.getDefault());
  }

  /**
   * Indexes the four table groups in turn with the same locale and returns the total number of
   * queued rows read. Only the food item group joins a second table, to pick up manufacturer text.
   */
  public static int fillFTS(Context context, SQLiteDatabase database, Locale locale) {
    long startTime = System.currentTimeMillis();
    int count = 0;
    count += fillFTS(context, database,
                     locale,
                     new FTSGroup("food_item", "food_item_id").join("food_manufacturer", "manufacturer_id"),
                     "wwi_food_item_name", "brand_name", "food_item_name", "manufacturer_desc");
    count += fillFTS(context, database, locale, new FTSGroup("recipe", "recipe_id"), "recipe_name");
    count += fillFTS(context, database, locale, new FTSGroup("meal", "meal_id"), "meal_name");
    count += fillFTS(context, database, locale, new FTSGroup("exercise", "exer_id"), "exer_name");
    Log.d("FTSUtil", "FTS processed " + count + " records in " + (System.currentTimeMillis() - startTime) + " ms");
    return count;
  }
}
