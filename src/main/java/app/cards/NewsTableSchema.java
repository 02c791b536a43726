/*
 * Holds the SQL statement that creates the news table with eight columns and no key or
 * constraints.
 */
package app.cards;

public class NewsTableSchema {
    public static final String CREATE_NEWS_TABLE = "CREATE TABLE news(" +
            "card_id TEXT ," +
            "card_name TEXT ," +
            "created INTEGER ," +
            "img_path TEXT ," +
            "link TEXT ," +
            "news_id TEXT ," +
            "size TEXT ," +
            "type TEXT" +
            ");";
}
