/*
 * Keeps a shared list of books built from two XML feeds, a library feed and a catalog feed,
 * fetched through Cache with a one-day refresh. Each is merged with books saved in
 * SharedPreferences under their content URL. load first restores saved books into the map, then
 * parses the library feed and then the catalog feed with XMLHandler, which updates the map, the
 * catalog list and a shared editor that is committed at the end. Only catalog entries enter the
 * list, so getLibrary returns catalog books whose library flag is set. getInstance builds a new
 * instance when the old one is about a day old or its catalog is empty.
 */
package com.caldavel.istorybooks;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.util.Xml;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class Library {
    private static final String TAG = "Library";
    
    private Activity activity;
    private Cache cache;
    /**
     * Creation time, checked by expired.
     */
    private long createdAt = System.currentTimeMillis();
    /**
     * map holds every known book by content URL, from preferences and both feeds. list holds
     * catalog feed entries in feed order.
     */
    private Map<String, Book> map = new HashMap<String, Book>();
    private List<Book> list = new ArrayList<Book>();
    /**
     * Set when the catalog holds a URL that was not already known.
     */
    private boolean newBooks = false;
    /**
     * Starts true. getLibrary clears it and update sets it.
     */
    private boolean libraryChanged = true;
    
    /**
     * One day in milliseconds, used both as the feed refresh interval and as the instance
     * lifetime.
     */
    private static long REFRESH_MILLIS = 1000 * 60 * 60 * 24;
    private static Library me = null;
    
    private Library(Activity activity) {
        Log.i( TAG, "Creating new instance of Library with " + activity );
        this.activity = activity;
        this.cache = new Cache( activity );
        load();
    }
    
    /**
     * Synchronized so that concurrent callers share one instance. A reused instance keeps the
     * Activity it was first built with.
     */
    public static synchronized Library getInstance(Activity activity) {
        if( me == null || me.expired() ) {
            me = new Library( activity );
        } else {
            Log.i( TAG, "Using existing instance of Library " + 
                    "createdAt:" + ( new Date( me.createdAt ) ) + " with " + me.getBookCount() + " books" );
        }
        return me;
    }
    
    private boolean expired() {
        // Also counts as expired when no catalog books were loaded, so a failed load is retried on
        // the next call.
        return ( System.currentTimeMillis() - createdAt >= REFRESH_MILLIS - 3000 ) ||
                getBookCount() == 0;
    }
    
    public Cache getCache() {
        return cache;
    }
    
    public boolean isLibraryChanged(){
    	return libraryChanged;
    }
    
    /**
     * Saved books are loaded first so that feed entries merge into them. An exception from either
     * parse is logged and skips the commit, so that load's preference edits are not saved,
     * although the in-memory changes remain.
     */
    public void load() {
        Log.i( TAG, "reloading Library" );
        try {
            loadBooks();
            
            SharedPreferences prefs = activity.getSharedPreferences( Util.getPreferenceName( activity, TAG ), 
                    Context.MODE_PRIVATE );
            SharedPreferences.Editor editor = prefs.edit();
            // parse library
            Xml.parse( cache.get( activity.getString( R.string.libraryUrl ), "home", REFRESH_MILLIS ), 
                    Xml.Encoding.UTF_8, new XMLHandler(editor, true) );
            // parse catalog
            Xml.parse( cache.get( activity.getString( R.string.catalogUrl ), "home", REFRESH_MILLIS ), 
                    Xml.Encoding.UTF_8, new XMLHandler(editor, false) );
            editor.commit();
        } catch( Exception e ) {
            Log.e( TAG, "FAILED TO INIT", e );
        }
    }
    
    private void loadBooks() {
        map.clear();
        list.clear();
        
        SharedPreferences prefs = activity.getSharedPreferences( Util.getPreferenceName( activity, TAG ), 
                Context.MODE_PRIVATE );
        Map<String,?> m = prefs.getAll();
        for(Iterator<String> it = m.keySet().iterator(); it.hasNext(); ) {
            String key = it.next();
            // Entries that Book.fromString cannot turn into a book are skipped.
            Book book = Book.fromString( (String) m.get( key ) );
            Log.i( TAG, "loading saved " + book );
            if( book != null ) {
            	map.put( key, book );
            }
        }
    }
    
    public List<Book> getCatalog() {
        List<Book> result = new ArrayList<Book>();
        for(Iterator<Book> it = list.iterator(); it.hasNext(); ) {
            Book book = it.next();
            if( !book.isLibrary() ) {
                result.add( book );
            }
        }
        return result;
    }
    
    public List<Book> getLibrary() {
        List<Book> result = new ArrayList<Book>();
        for(Iterator<Book> it = list.iterator(); it.hasNext(); ) {
            Book book = it.next();
            if( book.isLibrary() ) {
                result.add( book );
            }
        }
        // Reading the library counts as seeing its changes.
        libraryChanged = false;
        return result;
    }
    
    /**
     * Counts catalog books only.
     */
    public int getBookCount() {
        return getCatalog().size();
    }
    
    public boolean hasNewBooks() {
        return newBooks;
    }
    
    public void addBookToLibary(String contentUrl) {
    	update( contentUrl, true);
    }
    
    public void removeBookFromLibrary(String contentUrl) {
    	update( contentUrl, false);
    }
    
    /**
     * contentUrl must already be in the map. The change is written to preferences at once.
     */
    private void update( String contentUrl, boolean flag ){
    	Book book = map.get( contentUrl );
        book.setLibrary( flag );
        
        SharedPreferences prefs = activity.getSharedPreferences( Util.getPreferenceName( activity, TAG ), 
                Context.MODE_PRIVATE );
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString( book.getContentUrl(), Book.toString(book));
        editor.commit();
        libraryChanged = true;
    }
    
    public boolean isLibrary(String contentUrl) {
        Book book = map.get( contentUrl );
        return book != null && book.isLibrary();
    }
    
    /**
     * Each a element starts a book from its href and title, and an img inside it adds the cover
     * URL, width and height. A missing width or height makes parseInt throw, which ends the whole
     * load.
     */
    private class XMLHandler extends DefaultHandler {
        private boolean isLibrary = false;
        private SharedPreferences.Editor editor;
        private Book book = null;
        public XMLHandler(SharedPreferences.Editor editor, boolean isLibrary) {
            this.editor = editor;
            this.isLibrary = isLibrary;
        }
        
        @Override
        public void startElement(String uri, String localName, String qName, 
                Attributes atts) throws SAXException {
            if("a".equals(localName)) {
                book = new Book();
                book.setContentUrl( atts.getValue( "href" ) );
                book.setTitle( atts.getValue( "title" ) );
            } else if("img".equals(localName) && book != null) {
                book.setCoverImageUrl( atts.getValue( "src" ) );
                book.setCoverImageWidth( Integer.parseInt( atts.getValue( "width" ) ) );
                book.setCoverImageHeight( Integer.parseInt( atts.getValue( "height" ) ) );
            }
            super.startElement( uri, localName, qName, atts );
        }
        
        @Override
        public void endElement(String uri, String localName, String qName)
                throws SAXException {
            if("a".equals(localName) && book != null) {
                if( this.isLibrary ) {
                    Log.i( TAG, "adding to library: " + book );
                    // A known book is updated from the feed only when it differs, and the saved
                    // object is kept so that its flags carry over.
                    Book savedBook = map.get(book.getContentUrl());
                    if( savedBook != null ) {
                    	if(!savedBook.equals(book)){
	                        // This book is already saved
                            savedBook.update( book );
                            editor.putString( savedBook.getContentUrl(), Book.toString( savedBook ) );
                    	}
                        book = savedBook;
                    } else {
                        // New books from the library feed are flagged as in the library, but they
                        // are not added to the list.
                        book.setLibrary( true );
                        map.put( book.getContentUrl(), book );
                        editor.putString( book.getContentUrl(), Book.toString( book ) );
                    }
                } else {
                    Log.i( TAG, "adding to catalog: " + book );
                    Book savedBook = map.get(book.getContentUrl());
                    if( savedBook != null ) {
                    	if(!savedBook.equals(book)){
	                        // This book is already saved
	                        savedBook.update( book );
	                        editor.putString( savedBook.getContentUrl(), Book.toString( savedBook ) );
                    	}
                        book = savedBook;
                    } else {
                        map.put( book.getContentUrl(), book );
                        editor.putString( book.getContentUrl(), Book.toString( book ) );
                        newBooks = true;
                    }
                    // The saved instance is added when there is one, so a library flag set earlier
                    // shows in getLibrary.
                    list.add( book );
                }
                // Reset so that an img outside any a element is ignored.
                book = null;
            }
            super.endElement( uri, localName, qName );
        }
        
    }
    
}
