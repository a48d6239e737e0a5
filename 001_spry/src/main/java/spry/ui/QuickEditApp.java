/*
 * Runs the QuickEdit desktop window as a single shared instance that opens test-data files into
 * internal frames and edits, charts and saves them. The static block loads the license number sets
 * and the application properties before anything else runs. `main` checks the license, then
 * `openArguments` parses the command line. `getInstance` builds the frame, the menus and the
 * message pane once. File loading goes through `StdfReadProgressTracker`, a background worker that
 * reports byte-based progress; its `done` hands the view to `finishOpeningView`, which records the
 * frame in `frameViews`. Menu actions then resolve their target through `getCurrentView`.
 */
package spry.ui;

import com.google.common.collect.Lists;
import com.google.common.io.Files;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.net.URI;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.logging.Logger;
import java.util.prefs.Preferences;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JDesktopPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingWorker;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import spry.input.DataFile;
import spry.input.DataFileReaderFactory;
import spry.input.DataRecordType;
import spry.input.DataRecordTypeList;
import spry.model.DataStore;
import spry.model.DataStoreFactory;
import spry.model.LotInsertion;
import spry.model.RecordBasedDataStore;
import spry.model.util.ExceptionHandlerManager;
import spry.model.util.license.LicenseChecker;
import spry.reader.stdf.ATR;
import spry.reader.stdf.StdfDataStore;
import spry.stdf.AuditWriter;
import spry.stdf.UserRecordTypesAuditWriter;
import spry.ui.pro.CreateChartAction;
import spry.ui.pro.CreateRecordAction;
import spry.ui.util.FileDropListener;
import spry.ui.util.LicenseRegisterTool;
import spry.ui.util.OpenAction;
import spry.ui.util.OptionListener;
import spry.ui.util.PrintUtilities;
import spry.ui.util.ProgressDialog;
import spry.ui.util.StdfFromCsvAction;
import spry.ui.util.StdfFromJsonAction;
import spry.ui.util.TextAreaLogHandler;
import spry.ui.util.VersionFile;
import spry.util.ApplicationSettings;
import spry.util.ComponentClassHelper;
import spry.util.FileSuffixConverterAction;
import spry.util.FileUtils;
import spry.util.NewOptionsManager;
import spry.util.StringUtils;

/**
 * The main QuickEdit application class
 */
public class QuickEditApp implements WindowListener {	
		
	/**
	 * Keys are the product base name; `getAppKeys` looks up the set using the "base" property. The
	 * static block fills only the "quickEdit" entry, so any other base value makes `getAppKeys`
	 * return null.
	 */
	private static Map<String, Set<Long>> keys = new TreeMap<String,Set<Long>>();  /* The first string is the product name
																				the second is a list of valid license numbers
																				for that product */
	
	private static Set<BigInteger> blackListKeys =  new TreeSet<BigInteger>();
	
	/**
	 * Created and initialized on the first `getInstance` call and reused by every later call.
	 */
	private static QuickEditApp instance = null;
	public static final String APP_LONG_TITLE = "QuickEdit by Example Tools";
	/**
	 * Passed unchanged to `LicenseChecker` both from `main` and from `validationCall`.
	 */
	private static long apiKey = 0L; // license API key
	
	private JFrame frame;

	private JToolBar toolbar;

	private JMenuBar menuBar;

	private JDesktopPane desktop;

	/**
	 * Maps each opened data-file internal frame to the view that owns it. `initialize` adds the
	 * "Messages" frame to the desktop only, not to this map. `getCurrentView`, the Window menu and
	 * `windowClosed` all read this map.
	 */
	private Map<JInternalFrame,DataFileView> frameViews;

	/**
	 * The title of this frame, "Messages", is the string `getCurrentView` compares against to skip
	 * it. Renaming the title would make that frame count as a data view.
	 */
	private JInternalFrame messageFrame;

	private JTextArea messagePane;
	


	/**
	 * `initialize` attaches a `TextAreaLogHandler` to this logger, so its records appear in the
	 * message pane.
	 */
	private Logger logger = Logger.getLogger("spry.ui");

    /**
     * Cached by `getBuildDate` after the first successful lookup; it stays null while no jar is
     * found.
     */
    private String buildDate = null;

    /**
     * Loaded once in the static block. The menus, `main` and `getAppKeys` all read it, and
     * `NewOptionsManager` shares the same instance.
     */
    private static Properties props;

    /**
     * The item `doDefaultStartupAction` clicks when the program starts with no arguments.
     * `makeFileMenu` replaces it with the recent-files item when that item exists.
     */
    private JMenuItem fileOpen = null;

    private AuditWriter auditWriter = new UserRecordTypesAuditWriter();

    /**
     * Wraps the same key and deny sets used by `main`, so `LicenseRegisterTool` can check a newly
     * entered number by the same rule.
     */
    private static Function<BigInteger, Boolean> validationCall = licenseNum -> LicenseChecker.VerifyValidSerialNumber(licenseNum, getAppKeys(), blackListKeys, apiKey);
  
    /***************************************************************/
	static {

		/* initialize DataStoreFactory early */
		DataStoreFactory.getInstance();
		
		// Accepted license numbers for the "quickEdit" product entry; they are matched as plain
		// numbers by `LicenseChecker`.
		Set<Long> proKeys = new TreeSet<Long>();
		proKeys.add(900050009L);
		proKeys.add(401236859L);
		proKeys.add(452942827L);
		proKeys.add(5708781452488L);
		proKeys.add(61069899958137L);
		proKeys.add(86116126730195L);
		
		proKeys.add(933688171528971L);
		proKeys.add(740479347279703L);
		proKeys.add(497195020855762L);
		proKeys.add(760654361745137L);
		proKeys.add(737438094164514L);
		proKeys.add(821781890884005L);
		
		proKeys.add(820084799585580L);
		proKeys.add(292420144660617L);
		proKeys.add(637266582291246L);
		
		proKeys.add(584058370219293L);
		proKeys.add(986455897506289L);
		proKeys.add(647655295246938L);
		proKeys.add(282988507390259L);
		proKeys.add(293248157600293L);
		proKeys.add(200203136748422L);
		proKeys.add(543747213945593L);

		// The map key must equal the "base" property value, or `getAppKeys` finds no set.
		keys.put("quickEdit", proKeys);
		
		// These numbers form the deny set handed to every `VerifyValidSerialNumber` call.
		blackListKeys.add(BigInteger.valueOf(569124804862930L));
		blackListKeys.add(BigInteger.valueOf(762549633254976L));
		blackListKeys.add(BigInteger.valueOf(603122610980891L));
		blackListKeys.add(BigInteger.valueOf(667691029405677L));
		blackListKeys.add(BigInteger.valueOf(151125596911172L));


		
		
		// `props` is assigned before `load`, so an `IOException` still leaves a non-null, possibly
		// partly filled `Properties` object. The error is only printed.
		try {

		    InputStream propStream = LicenseChecker.class.getResourceAsStream("/spry/ui/QuickEdit.properties");
		    props = new Properties();
		    props.load(propStream);
		    propStream.close();    
 
		    // Hands the loaded properties to the options manager, so option lookups elsewhere see
		    // the same values.
		    NewOptionsManager.getInstance().setProps(props);
		} catch (IOException e) {
		   e.printStackTrace();
		}

    }

	
	/**************************************************************/
	public static QuickEditApp getInstance() {

		// Construction and `initialize` both happen here. Callers must go through this method,
		// because `frame`, `desktop` and `frameViews` are set only by `initialize`.
		if (instance == null) {
			instance = new QuickEditApp();
			instance.initialize();
		}
		return instance;
	}

	/**************************************************************/
	private QuickEditApp() {
	}



	/**************************************************************/
	public void show() {
		// Requires `getInstance` to have run `initialize`; otherwise `frame` is null.
		frame.setVisible(true);
	}

	/**************************************************************/
	private void initialize() {
		// Any exception here is printed and swallowed, so every field assigned after the failing
		// step stays null.
		try {
	
		    // Registers the app's exception handler first, so later failures routed through
		    // `ExceptionHandlerManager` reach it.
		    ExceptionHandlerManager.getInstance().addExceptionHandler(QuickEditExceptionHandler.getInstance());
			// The look and feel is set before any component is created, so every component built
			// below uses it.
			UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
			frame = new JFrame(APP_LONG_TITLE);
			frame.getContentPane().setLayout(new BorderLayout());
	
			desktop = new JDesktopPane();
	
			frame.getContentPane().add(desktop, BorderLayout.CENTER);
	
			frame.setSize(900, 750);
			// Closing the main window ends the process; `windowClosed` still closes each view
			// first through the listener added next.
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			frame.addWindowListener(this);
	
			// The menus are built before `frameViews` exists. This is fine because their listeners
			// read `frameViews` only when a menu is opened.
			this.initializeMenu();
	        
	        frameViews = new HashMap<JInternalFrame,DataFileView>();
	
			// The message frame is added to the desktop but never to `frameViews`, so
			// `removeInternalFrame` and the close path never touch it.
			messageFrame = new JInternalFrame();
			messageFrame.setClosable(true);
			messageFrame.setMaximizable(true);
			messageFrame.setIconifiable(true);
			messageFrame.setVisible(true);
			messageFrame.setTitle("Messages");
			messageFrame.setSize(740, 100);
			messageFrame.setResizable(true);
	
			messagePane = new JTextArea();
	
			JScrollPane sp = new JScrollPane(messagePane);
			sp.setSize(840, 200);
	
			messageFrame.getContentPane().add(sp, BorderLayout.CENTER);
			messageFrame.setPreferredSize(new Dimension(820, 100));
	
			// One handler is shared by the reader, model and UI loggers, so their messages all
			// land in the same text area.
			TextAreaLogHandler handler = new TextAreaLogHandler(messagePane);
			Logger.getLogger("spry.reader.stdf").addHandler(handler);
			Logger.getLogger("spry.reader").addHandler(handler);
			Logger.getLogger("spry.model").addHandler(handler);
			logger.addHandler(handler);
	

			
			// Places the message frame near the bottom of the 750-pixel-high main window.
			messageFrame.setLocation(new Point(0, 570));
	
			desktop.add(messageFrame);
			// Selecting the message frame at start means `getCurrentView` falls back to scanning
			// all frames until a data frame is chosen.
			desktop.setSelectedFrame(messageFrame);
			desktop.moveToFront(messageFrame);  
			
           // register dragndrop
	        FileDropListener listener = new FileDropListener();
	        
	        // The `DropTarget` constructor attaches itself to `desktop`, so files dropped anywhere
	        // on the desktop reach `FileDropListener` without keeping this reference.
	        DropTarget dropTarget = new DropTarget(desktop, listener);

		} catch (Exception e) {

			e.printStackTrace();
		}

	}

	/**************************************************************/
	public DataFileView getCurrentView(JTabbedPane pane) {
	
		return null;
	}

	/**************************************************************/
	public DataFileView getCurrentView() {

		// if there is a current window, that's easy.

		JInternalFrame cFrame = desktop.getSelectedFrame();

		// When nothing is selected, or the message frame is selected, the method falls back to the
		// first frame in `getAllFrames` order whose title is not "Messages". Example: if the
		// message frame and one data frame are open and "Messages" is selected, the data frame's
		// view is returned.
		if (cFrame == null || cFrame.getTitle().equals("Messages")) {

			cFrame = null;

			// find a data view, which will be any frame except the messages frame
			
			JInternalFrame[] allFrames = desktop.getAllFrames();
			// Guard only; the loop below handles an empty array by leaving `cFrame` null.
			if (allFrames == null) {
				return null;
			}

			// The `cFrame == null` test stops the scan at the first data frame found.
			for (int i = 0; i < allFrames.length && cFrame == null; i++) {

				if (!allFrames[i].getTitle().equals("Messages")) {

					cFrame = allFrames[i];
				}
			}

		}
		if (cFrame == null) {
			return null;
		}

		// A frame not registered in `frameViews` gives null, just as no frame does.
		return frameViews.get(cFrame);
	}

	/**************************************************************/
	public void removeInternalFrame(JInternalFrame iFrame) {
		
		// Only the map entry is dropped here; the frame itself is not removed from the desktop by
		// this method.
		if (iFrame != null) {

		    frameViews.remove(iFrame);
		    
		    // A new selection is made only when the removed frame was the selected one and other
		    // views remain.
		    if (desktop.getSelectedFrame() == iFrame && frameViews.size() > 0) {
		    	JInternalFrame nextSelection = null;
		    	// The first key from the `HashMap` iterator becomes the new selection, so which
		    	// remaining frame gets picked has no fixed order.
		    	Iterator<JInternalFrame> iter = frameViews.keySet().iterator();
		    	while (nextSelection == null & iter.hasNext()) {
		    		nextSelection = iter.next();
		    	}
		    	if (nextSelection != null) {
		    		desktop.setSelectedFrame(nextSelection);
		    	}
		    }


		}
		
	}
	
	/**************************************************************/
	public void closeCurrentFile() {
	    
		// Uses the same fallback as the menus, so Close may act on an unselected data frame when
		// "Messages" is selected.
		DataFileView view = getCurrentView();
		
		if (view == null) {
			return;
		}
		
		// The mapping is removed before `view.close()`, so a failure inside `close` still leaves
		// the frame out of `frameViews`.
		this.removeInternalFrame(view.getViewFrame());
	    view.close();

	    
	    // A collection hint after releasing a view's data; the JVM may ignore it.
	    System.gc();

		return;
	}

	/**************************************************************/
	public DataStore getCurrentDataStore() {

		// Null when no data view can be found. The Edit menu uses this null to disable its items,
		// and `SaveAction` uses it to refuse saving.
		DataFileView currentView = getCurrentView();

		if (currentView == null) {
			return null;
		}

		return currentView.getDataStore();

	}

	/**************************************************************/
	private void initializeMenu() {

		// The call order below fixes the left-to-right order of the menus. The View and Charts
		// builders may return without adding a menu.
		toolbar = new JToolBar();
		menuBar = new JMenuBar();
		frame.setJMenuBar(menuBar);
		frame.getContentPane().add(toolbar, BorderLayout.NORTH);

		this.makeFileMenu();
		this.makeEditMenu();
		this.makeViewMenu();
		this.makeOptionsMenu();
		this.makeChartMenu();
		this.makeAdvancedMenu();
		this.makeWindowMenu();
		this.makeHelpMenu();
	}

	/**************************************************************/
	private void makeOptionsMenu() {

		// `OptionListener` fills `optionsMenu` itself, so the reference is not needed afterwards.
		JMenu optionsMenu = new JMenu("Options");
		menuBar.add(optionsMenu);

		@SuppressWarnings("unused")
		OptionListener ol = new OptionListener(optionsMenu);
	}

	/**************************************************************/
	/* method to create dynamic menu that adjusts based on currently selected 
	 * report
	 * @name the name to describe the menu 
	 * @useReports true => use report tab names to create menu items, otherwise use record names
	 * @return the new menu
	 */
	private JMenu createReportMenu(String name, boolean useReports){

	    // Items are created by `ReportMenuBuilder` each time the menu opens, so they follow
	    // whatever view is current at that moment.
	    JMenu tabMenu = new JMenu(name);

	    tabMenu.addMenuListener(new ReportMenuBuilder(tabMenu, useReports));
	    
	    return tabMenu;
	}
	
	

	
	/**************************************************************/
	private void makeViewMenu() {

	    // When "ShowAllViews" is "true" (any case), no View menu is built at all.
	    String showAllViews = props.getProperty("ShowAllViews");
	    
	    if (showAllViews != null && showAllViews.equalsIgnoreCase(Boolean.TRUE.toString())) {
	        return;
	    }
	    
	    JMenu viewMenu = new JMenu("View");
		menuBar.add(viewMenu);

		// Both submenus use the same builder; the flag selects report tab names (true) or record
		// type names (false).
		viewMenu.add(createReportMenu("Reports", true));
  	    viewMenu.add(createReportMenu("STDF Record Types", false));

		
	}

    /*****************************************************************/
    /**
     * Native registration display.
     */
    public static native short DisplayRegistration();

    /*****************************************************************/
    /**
     * Native lookup of a property value.
     */
    public static native String GetPropertyValue(String key) throws Exception;

    
    
    
	/*****************************************************************/
	// class to track the progress of opening stdf file readers
	private class StdfReadProgressTracker extends SwingWorker<DataFileView, DataFile> implements PropertyChangeListener {
	
		/**
		 * May contain null entries, which `doInBackground` skips.
		 */
		private DataFile[] filesToRead;
		/**
		 * Either the view passed in, or one created in `doInBackground`. It is set to null when no
		 * file loads.
		 */
		DataFileView newView;
		/**
		 * True only when this worker created the view, which tells `finishOpeningView` to register
		 * it and add it to the desktop.
		 */
		boolean viewIsNew = false;
		/**
		 * Denominator for progress, summed once in the constructor over all input files.
		 */
		long expectedTotalBytes = 0;
		/**
		 * Sum of the on-disk lengths of files already processed; it offsets each file's
		 * "bytesRead" events.
		 */
		long bytesReadFromPriorFiles = 0;
		/**
		 * Highest progress value reported so far, which keeps the reported progress from going
		 * backwards.
		 */
		int priorProgress = 0;
		boolean mergeIfMultiple;
		/**
		 * Runs in `done` after the view is shown, whether or not any file loaded.
		 */
		Runnable finishedAction;
		
	    /**
	     * Builds `expectedTotalBytes` before the worker starts: the stored uncompressed size for
	     * gzip files, the summed STDF entry sizes for zip archives, and the plain length for other
	     * files. Missing entries, missing files and non-files add nothing.
	     */
	    StdfReadProgressTracker(DataFile[] files, boolean mergeIfMultiple, DataFileView view, Runnable finished) {
	    	finishedAction = finished;
	    	
	    	filesToRead = files;
	    	this.mergeIfMultiple = mergeIfMultiple;
	    	newView = view;
	    	if (files != null) {
			    for (int i = 0; i < files.length; i++) {
			    	if (files[i] != null) {
			        	File f = files[i].getSourceFile();
			        	if (f != null && f.exists() && f.isFile()) {
				            if (FileUtils.isGzipped(f)) {
				            	// special extraction of unzipped size from gzip file 
				            	try  {
				            	    // Per the gzip format, the last four bytes hold the
				            	    // uncompressed length modulo 2^32, least significant byte
				            	    // first, so `b4` is the low byte. Read errors are printed and
				            	    // that file adds nothing.
				            	    RandomAccessFile raf = new RandomAccessFile(f, "r");
				            	    raf.seek(raf.length() - 4);
				            	    int b4 = raf.read();
				            	    int b3 = raf.read();
				            	    int b2 = raf.read();
				            	    int b1 = raf.read();
				            	    expectedTotalBytes += (b1 << 24) | (b2 << 16) + (b3 << 8) + b4;
				            	    raf.close();
				            	} catch (Throwable t) {
				            		t.printStackTrace();
				            	}
				            	
				            } else {
				            	// The extension test is case-insensitive, so ".ZIP" is treated the
				            	// same as ".zip".
				            	if (com.google.common.io.Files.getFileExtension(f.getName()).equalsIgnoreCase("zip")) {
				            		try {
				            		    List<ZipEntry> stdfEntries = FileUtils.getZipStdfEntries( new ZipFile(f));
				            		    if (stdfEntries != null) {
				            		    	Lists.newArrayList(files);
				            		    	for (ZipEntry nextEntry : stdfEntries) {
				            		    		// `ZipEntry.getSize` returns -1 when the size is not
				            		    		// recorded, which would reduce the total.
				            		    		expectedTotalBytes += nextEntry.getSize();
										    }
				            		    }
				            		   
								    } catch (IOException io) {
								    	io.printStackTrace();
								    	
								    }
				            	} else {
				            	
				    	        	// Uncompressed files count at their on-disk length.
				    	        	expectedTotalBytes += f.length();
				            	}
				            }
        			}
			      }
			    }
			 }
	    
	    }
	    
		 /**
		  * Runs off the event thread; every Swing update waits for `done`.
		  */
		 @Override 
		 public DataFileView doInBackground() { 

		      boolean loadedFiles = false;
		      
		      // A view is created here only when the caller passed none. A creation failure goes
		      // to the exception handler.
		      if (newView == null) {
		    		try {
		    			viewIsNew = true;
		    			    			
		    			newView = new DataFileView();
		    		}  catch (Throwable t) {
		 			    ExceptionHandlerManager.getInstance().handleException(t);
		    		}
		    } 
		       	
		       // read all of the data files
		      
	      	boolean mergeWafers = ApplicationSettings.checkOptionSafely("Merge Wafers When Merging Files");
		      	
	      	boolean mergeFtRetest = false; // FT retest merging is off
		      
			    // A file is loaded when it exists locally or `DataStoreFactory` recognises its
			    // path as S3. Otherwise it is logged and skipped.
			    for (int index = 0; index < filesToRead.length; index++) {
			    	if (filesToRead[index] != null && filesToRead[index].getSourceFile() != null && ( filesToRead[index].getSourceFile().exists() || DataStoreFactory.isS3Path(filesToRead[index].getSourceFile()) ) ) {
				    	try {
				    		publish (new DataFile[] {filesToRead[index]});
				    	
				    		// `addDataFile` is on the left of `||` so it runs for every file even
				    		// after an earlier success. The tracker is passed in, which lets the
				    		// view report progress to `propertyChange`.
				    		loadedFiles = (newView.addDataFile(filesToRead[index], true, mergeIfMultiple, this, null) ||  loadedFiles);
		
				    	} catch (Throwable t) {
				 			ExceptionHandlerManager.getInstance().handleException(t);
				    	}
				    	
				        // Added even when loading threw, so later files' progress still starts
				        // from the right offset.
				        bytesReadFromPriorFiles += filesToRead[index].getSourceFile().length();
			    	} else if (filesToRead[index] != null) {
			    		logger.warning("File " + filesToRead[index].getSourceFile() + " does not exist; it is skipped.");
			    	}
				       	
				}
			    
				    // Wafers are merged only when the option is on, the caller asked to merge, and
				    // FT retest merging is off (it is fixed off above).
				    if( !mergeFtRetest && mergeWafers && mergeIfMultiple) {
				    	newView.mergeWafers();
				    }
	
		      // Forces the dialog to 100 even when byte counts never reached the total.
		      setProgress(100);
		      // A null result makes `finishOpeningView` return at once, so no empty frame is
		      // shown.
		      if ( !loadedFiles ) { newView =null; }
		      return newView;

		 }
		 
		 /**
		  * `done` runs on the event thread, so adding the frame to the desktop here is done on the
		  * thread Swing requires.
		  */
		 protected void done() {
		      
		     finishOpeningView(newView, viewIsNew);
		     
		     if (finishedAction != null) {
		         finishedAction.run();
		     }
		     
		 }



		/**
		 * Each "bytesRead" value is the count within the current file. It is added to the prior
		 * files' total, and the result is turned into a percentage of `expectedTotalBytes`.
		 */
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			if (evt.getPropertyName().equals("bytesRead")) {
			     long totalBytesRead = bytesReadFromPriorFiles + (Long)evt.getNewValue();
			     // Example: 40,000,000 bytes from prior files plus 10,000,000 in the current file,
			     // against an expected 100,000,000, gives round(100 × 50,000,000 / 100,000,000) =
			     // 50.
			     int progress = (int) Math.round(100*((double) totalBytesRead)/((double) expectedTotalBytes));
			     // Clamped because compressed or unknown sizes can make the count exceed the
			     // estimate.
			     if (progress > 100) {
			     	progress = 100;
			     }
			     // Only increases are sent, so the progress bar never moves backwards and repeated
			     // values cause no extra events.
			     if (progress > priorProgress) {
			     	priorProgress = progress;
			     	logger.finer("Progress " + progress);
			        setProgress(progress);
			     }
			}
			
			if (evt.getPropertyName().equals("finished")) {
				
			}
			
		}

	}
	
	/***************************************************/
	
	// make the given view visible and select it
	private void finishOpeningView(DataFileView newView, boolean viewIsNew) {
		// Covers a failed load (null view) and a view whose data store was never set.
		if (newView == null || newView.getDataStore() == null ) {
			return;
		}
		
		// The title is refreshed even for a reused view, since new files may have been added to
		// it.
		newView.setTitle();
		
		JInternalFrame iFrame = newView.getViewFrame();
		if (iFrame == null) {
			return;
		}

		// Only a view this code created gets registered and added to the desktop. A reused view's
		// frame is assumed to be there already.
		if (viewIsNew) {

			frameViews.put(iFrame, newView);

			iFrame.setClosable(true);
			iFrame.setMaximizable(true);
			iFrame.setIconifiable(true);
			iFrame.setVisible(true);
			iFrame.setResizable(true); 
			desktop.add(iFrame);

		}

		// Selection comes before `redrawViews`, so the redrawn view is the one `getCurrentView`
		// returns.
		desktop.setSelectedFrame(iFrame);
		desktop.moveToFront(iFrame); 
		newView.redrawViews();
	}

	/*****************************************************************/
	public void createViewFromDataStores(List<DataStore> dsList, boolean mergeIfMultiple, DataFileView viewToUse) {
		   // Runs synchronously on the caller's thread, with no progress worker, unlike
		   // `createView`.
		   if ( (dsList == null) || dsList.isEmpty()) {
			    return;
		   }  
		   
		   boolean viewIsNew = false;
		   if (viewToUse == null) {
				viewToUse = new DataFileView();
				viewIsNew = true;
		   } 
		    
	       // Each store is attached with its first data file. Stores that are not record-based are
	       // logged and left out.
	       for (DataStore ds : dsList) {
	    	   if (ds instanceof RecordBasedDataStore) {
	    			viewToUse.addDataStore((RecordBasedDataStore) ds, ds.getDataFile(0), mergeIfMultiple);
	    	   } else {
	    		   logger.warning("Can't view non-record based data store" + ds);
	    	   }   
			}
	       
	       finishOpeningView(viewToUse, viewIsNew);

	}
	
	/*****************************************************************/
	public void createView(List<File> fileList, boolean mergeIfMultiple, DataFileView viewToUse) {
		    // An empty or null list does nothing, so no worker or progress dialog is created.
		    if (fileList == null || fileList.size() == 0) {
		    	return;
		    }
		    DataFile[] files = new DataFile[fileList.size()]; 
		    int index = 0;
		    for (File f: fileList) {
		    	files[index++] = new DataFile(f);
		    }
		    
			// No post-load action is passed on this path.
			createView(files, mergeIfMultiple , viewToUse, null);
		    
	}
	
	/*****************************************************************/
	public void createView(DataFile[] files, boolean mergeIfMultiple, DataFileView viewToUse, Runnable postLoadAction) {

		// An empty, non-null array still starts a worker, which loads nothing and returns null.
		if (files == null) {
			return;
		}
		   
		 
	    StdfReadProgressTracker sw = new StdfReadProgressTracker(files, mergeIfMultiple, viewToUse, postLoadAction);
	    
	    // The dialog is wired to the worker before `execute`, so it sees every progress change.
	    ProgressDialog progressDialog = new ProgressDialog(frame, "Loading files");
	    progressDialog.setupPropertyChangeListener(sw);

	    // Returns at once; the view appears later when the worker's `done` runs on the event
	    // thread.
	    sw.execute();
		
	}

	
	/*****************************************************************/
private void makeFileMenu() { 

		// Builds the File menu and adds Open and Save As to the toolbar as well. Property-driven
		// entries appear only when `ComponentClassHelper` finds their configured classes.
		JMenu fileMenu = new JMenu("File");
		menuBar.add(fileMenu);

		// One action instance backs both the menu item and the toolbar button, so their enabled
		// states stay in step.
		Action open = OpenAction.getOpenAction("Open");

		JMenuItem close = new JMenuItem("Close", KeyEvent.VK_C);
		close.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F4, ActionEvent.CTRL_MASK));

		
		SaveAction saveAs = new SaveAction(this, new ImageIcon(ClassLoader.getSystemResource(
				"spry/ui/save_16_h.gif")));

		FileController fileController = new FileController();

		JMenuItem exit = new JMenuItem("Exit", KeyEvent.VK_E);
		exit.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q, ActionEvent.CTRL_MASK));

		// The plain Open item is the default startup action unless the recent-files item replaces
		// it below.
		fileOpen = fileMenu.add(open);
		toolbar.add(open);
		fileOpen.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, ActionEvent.CTRL_MASK));

		// When the property is configured, the helper returns an array whose element 1 the code
		// uses as the new menu item.
		Object[] menuItems = ComponentClassHelper.addPropertyMenuItem(props, fileMenu, "OpenRecentFilesAction", KeyStroke.getKeyStroke(KeyEvent.VK_E, ActionEvent.CTRL_MASK), 
				toolbar);
		
		if (menuItems != null) {
			fileOpen = (JMenuItem) menuItems[1]; // make this the "default" startup action
		}

		// These property-driven entries get no toolbar button, and all but
		// "RecreateSummariesAction" get no accelerator.
		ComponentClassHelper.addPropertyMenuItem(props, fileMenu, "FtMergeAction", null, null);

		ComponentClassHelper.addPropertyMenuItem(props, fileMenu, "MergeStdfsAction", null, null);
		ComponentClassHelper.addPropertyMenuItem(props, fileMenu, "AppendStdfsAction", null, null);

		ComponentClassHelper.addPropertyMenuItem(props, fileMenu, "RecreateSummariesAction", KeyStroke.getKeyStroke(KeyEvent.VK_R, ActionEvent.CTRL_MASK), 
				null);

		fileMenu.add(close);

		JMenuItem saveItem = fileMenu.add(saveAs);
		saveItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, ActionEvent.CTRL_MASK));

		toolbar.add(saveAs);

		JMenuItem print = new JMenuItem("Print", KeyEvent.VK_P);
		print.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, ActionEvent.CTRL_MASK));

		JMenu export = new ExportMenu();

		fileMenu.add(export);

		fileMenu.add(print);

		fileMenu.add(exit);

		// The extra `gc` call repeats the hint `closeCurrentFile` already gives.
		close.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				closeCurrentFile();
				System.gc();
			}
		});



		export.addActionListener(fileController);

		exit.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {

				// Ends the JVM directly, so this path does not go through `windowClosed` and the
				// views are not closed there.
				System.exit(0);
			}
		});

		print.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {

				// Prints only the currently selected sub-view component of the current data view.
				DataFileView view = getCurrentView();

				if (view != null && view.getSelectedView() != null) {
					PrintUtilities.printComponent(view.getSelectedView());

				}

			}
		});
	}

	/**************************************************************/
	private void makeAdvancedMenu() { 

		// The converter items are always added. The last item depends on a class that is loaded by
		// name at run time.
		JMenu aMenu = new JMenu("Advanced");
		menuBar.add(aMenu);
		
		Action stdfFromCsv = new StdfFromCsvAction(); 
		aMenu.add(stdfFromCsv);
		
		Action stdfFromTdtf = new FileSuffixConverterAction("tdtf", "Tester Data Text Format file", false); 
		aMenu.add(stdfFromTdtf);

		Action stdfFromJson = new StdfFromJsonAction(); 
		aMenu.add(stdfFromJson);

		
		Action stdfFromWat = new FileSuffixConverterAction("wat", "Foundry WAT file", true); 
		aMenu.add(stdfFromWat);

		Action stdfFromDta = new FileSuffixConverterAction("dta", "Tesec DTA file", true); 
		aMenu.add(stdfFromDta);
		
		try {
		// If the class is absent or cannot be created, the `Throwable` is swallowed and the menu
		// simply lacks that item.
		Class<?> cl = Class.forName("spry.ext.tdkinvensense.WafFileOpenAction");
		OpenAction oa = (OpenAction) cl.newInstance();
		aMenu.add(oa);
		} catch (Throwable t) {
			
		}
		
	}
	

	
   /**************************************************************/
	private void makeChartMenu() { 
		JMenu chartMenu = new JMenu("Charts");
		// Read once when the menu is built; the menu is omitted entirely when no chart type is
		// supported.
		final Set<String> chartNames = CreateChartAction.getSupportedChartNames(); 
		
		if (chartNames == null || chartNames.isEmpty()) {
			return;
		}
		
		menuBar.add(chartMenu);
		
		chartMenu.addMenuListener(new MenuListener() {
			public void menuCanceled(MenuEvent m) {
			}

			public void menuDeselected(MenuEvent m) {
			}

			// The menu is rebuilt on every opening. It stays empty when no data view is current,
			// so charts cannot be requested without data.
			public void menuSelected(MenuEvent e) {
				chartMenu.removeAll();
				DataFileView currentView = QuickEditApp.getInstance().getCurrentView();
				
                if (currentView != null && chartNames != null) {
                	for (String chartName : chartNames) {
    					Action chartAction = CreateChartAction.getChartAction(chartName);
    					if (chartAction != null) {
    					    chartMenu.add(chartAction);
    					}
                	}
                	// The charts saved from Combine Plot Types may be deleted here.
                	if (!CreateChartAction.getCustomChartNames().isEmpty()) {
                		JMenu deleteMenu = new JMenu("Delete Custom Chart");
                		for (String name : CreateChartAction.getCustomChartNames()) {
                			// Each lambda captures its own `name`, so every item deletes the chart
                			// it is labelled with.
                			deleteMenu.add(name).addActionListener(a -> CreateChartAction.deleteCustomChart(name));
                		}
                		chartMenu.addSeparator();
                		chartMenu.add(deleteMenu);
                	}
                }


			}

		});
		
		
	}
	
	
	
	/*************************************************************/
	private void makeWindowMenu() {
		
		JMenu windowMenu = new JMenu("Window");
		menuBar.add(windowMenu);
		
		windowMenu.addMenuListener(new MenuListener() {
			
			public void menuSelected(MenuEvent e) {
				// Rebuilt on each opening, so the list matches the frames open at that moment. The
				// message frame is always listed last.
				windowMenu.removeAll();
				
				List<JInternalFrame> views = new ArrayList<JInternalFrame>();
				views.addAll(frameViews.keySet());
				views.add(messageFrame);
				
				for (final JInternalFrame iFrame : views) {
					JMenuItem nextWindow = new JMenuItem(iFrame.getTitle());
					windowMenu.add(nextWindow);
					
					nextWindow.addActionListener(new ActionListener() {

						public void actionPerformed(ActionEvent e) {
							// `show` first restores a closed or hidden frame. `setMaximum` may be
							// vetoed, which is printed while selection still goes ahead.
							iFrame.show();
							try {
								iFrame.setMaximum(true);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
							desktop.setSelectedFrame(iFrame);
							desktop.moveToFront(iFrame);
							
						}});
				}

			}
			
			public void menuDeselected(MenuEvent e) {		
			}
			
			public void menuCanceled(MenuEvent e) {		
			}
		});	
		
	}
	
	/*************************************************************/
	private void makeEditMenu() {
		JMenu editMenu = new JMenu("Edit");
        menuBar.add(editMenu);
       
        final JMenu createRecord;
        
        // "Create Record..." appears only when the property names a loadable class. `createRecord`
        // is final so the listeners below can capture it, and it may be null.
        Class<?> createClass = ComponentClassHelper.getPropClass(props, "CreateRecordAction");
        JMenu tempCreateItem = null;
        if (createClass != null) {
        	tempCreateItem = new JMenu("Create Record...");
            editMenu.add(tempCreateItem);
        }
        createRecord = tempCreateItem;
        
        final JMenuItem searchData = new JMenuItem("Find...");
        searchData.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, ActionEvent.CTRL_MASK));
        editMenu.add(searchData);
        
        // One listener serves cut, copy and paste. Each item's action command is the name of the
        // matching standard `TransferHandler` action.
        ActionListener actionListener = new TransferActionListener();
        
        final JMenuItem cutData = new JMenuItem("Cut");
        cutData.setActionCommand((String)TransferHandler.getCutAction()
                .getValue(Action.NAME));
        cutData.addActionListener(actionListener);
        cutData.setAccelerator(KeyStroke.getKeyStroke(
                KeyEvent.VK_X, java.awt.Event.CTRL_MASK));
        cutData.setMnemonic(KeyEvent.VK_X);
        editMenu.add(cutData);
        
        final JMenuItem copyData = new JMenuItem("Copy");
        copyData.setActionCommand((String)TransferHandler.getCopyAction()
                .getValue(Action.NAME));
        copyData.addActionListener(actionListener);
        copyData.setAccelerator(KeyStroke.getKeyStroke(
                KeyEvent.VK_C, java.awt.Event.CTRL_MASK));
        copyData.setMnemonic(KeyEvent.VK_C);
        editMenu.add(copyData);

        final JMenuItem pasteData = editMenu.add(new JMenuItem("Paste"));
        pasteData.setActionCommand((String)TransferHandler.getPasteAction()
                .getValue(Action.NAME));
        pasteData.addActionListener(actionListener);
        pasteData.setAccelerator(KeyStroke.getKeyStroke(
                KeyEvent.VK_V, KeyEvent.CTRL_DOWN_MASK));
        pasteData.setMnemonic(KeyEvent.VK_P);
        editMenu.add(pasteData);
        
        // Items are enabled each time the menu opens, depending on whether `getCurrentDataStore`
        // finds a store.
        editMenu.addMenuListener(new MenuListener() {

			public void menuSelected(MenuEvent e) {
				if (createRecord != null) {
				    createRecord.setEnabled(getCurrentDataStore()!=null);
				}
				searchData.setEnabled(getCurrentDataStore()!=null);
                cutData.setEnabled(getCurrentDataStore()!=null);
                copyData.setEnabled(getCurrentDataStore()!=null);
                pasteData.setEnabled(getCurrentDataStore()!=null);
			}

			public void menuDeselected(MenuEvent e) {
			}

			public void menuCanceled(MenuEvent e) {
			}
        	
        });
        
        if (createRecord != null) {
        createRecord.addMenuListener(new MenuListener() {

			public void menuSelected(MenuEvent e) {
			    // Rebuilt on each opening: record types are sorted by their natural order and only
			    // user-creatable ones are listed.
			    createRecord.removeAll();
				Iterator<DataRecordType> typeIter = DataRecordTypeList.getInstance().getTypes();
				ArrayList<DataRecordType> types = new ArrayList<>();
				while (typeIter.hasNext()) {
					types.add(typeIter.next());
				}
				
				Collections.sort(types);
				
				Class<?>[] createConstructorArgs = {DataRecordType.class};
				
				for (int index=0; index < types.size(); index++) {
					DataRecordType recordType = types.get(index);
					if (recordType.isUserCreatable()) {

						// Each action is bound to the view that is current when the menu opens,
						// not to the view current when it is clicked.
						CreateRecordAction createAction = new CreateRecordAction(recordType, QuickEditApp.getInstance().getCurrentView());
					
						createRecord.add(createAction);
					}
				}
			}

			public void menuCanceled(MenuEvent e) {
			}

			public void menuDeselected(MenuEvent e) {
			}
	
		});
          
        }
        
        searchData.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent e) {
				DataFileView view = getCurrentView();
				if (view != null) {
					// Does nothing when no data view is open.
					view.find();
				}
				
			}
		});
	
      
	}
	/**************************************************************/
	private void makeHelpMenu() {
		JMenu helpMenu = new JMenu("Help");
		menuBar.add(helpMenu);

        // Opens the user guide in the system browser; any failure, such as no desktop support, is
        // ignored.
        Action contentsAction = new AbstractAction("QuickEdit Help") {
			  final static long serialVersionUID = 1;
              public void actionPerformed(ActionEvent e) {
    	
            	  
                      String helpUrl = "https://docs.example/QLC_user_guide.pdf";
                      try {
                    	 Desktop.getDesktop().browse(new URI(helpUrl)); 
                      } catch (Exception e1) {
                    	  
                      }
    	
              }

           };

			JMenuItem contents = new JMenuItem(contentsAction);

        helpMenu.add(contents);

        helpMenu.addSeparator();

		JMenuItem registerLicense = new JMenuItem("Register QuickEdit License");

		// The tool gets the product base, the product name property and `validationCall`, so it
		// checks numbers by the same rule as `main`.
		registerLicense.addActionListener(new LicenseRegisterTool(props.getProperty("base"), props.getProperty("QuickEdit"), validationCall));
		helpMenu.add(registerLicense); 

		helpMenu.addSeparator();

		JMenuItem about = new JMenuItem("About QuickEdit");
		helpMenu.add(about);

		about.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
			    	
				String vmImpVersion = System.getProperty("java.vm.version");
				String vmVersion = System.getProperty("java.vm.specification.version");
				String osVersion = System.getProperty("os.name");

				String title = props.getProperty("QuickEdit");
				
				// The serial number is looked up from the "base" property. When no expiration is
				// known, no expiry text is added.
				BigInteger num = LicenseChecker.findSerialNumber(props.getProperty("base"));
				String lineSep = System.getProperty("line.separator");

				StringBuffer text = new StringBuffer();

				text.append(title);

				text.append(" version ").append(QuickEditApp.this.getVersion()).append(lineSep);
				text.append("Copyright Example Tools Inc, 2005-2023").append(lineSep);

				text.append("Built ").append(QuickEditApp.this.getBuildDate()).append(lineSep);
				
				text.append("Java VM version ").append(vmVersion).append(" (").append(vmImpVersion).append(")")
						.append(lineSep);
				
				text.append("License ").append(num);
				Date expiration = LicenseChecker.getExpiration(num);
				text.append(expiration == null ? "" : " expires on " + StringUtils.dateOnly.format(expiration));	
				text.append(lineSep).append("OS version ").append(osVersion).append(lineSep);

				text.append("Includes components developed by ");
				
				text.append("JIDE Software, ");
				
				text.append("Lee Arden, ");
				
				text.append("Google, ");
				
				text.append("JFree.org, ");
			
				text.append("Qoppa Software and ");
				text.append("the Apache Commons project");
				text.append("\n");
				text.append("All rights are reserved by the copyright holders and files may only be re-used according to their respective license terms.\n");
				text.append("See https://repo.example/OrangeExtensions/blob/master/LICENSE for Lee Arden copyright information");
				text.append("\n");	
				text.append("See http://www.apache.org/licenses/ for Apache Commons license and copyright information");
                text.append("\n");
                text.append("PDF Technology by Qoppa Software, LLC www.qoppa.com");
                text.append("\n");
				text.append("See http://commons.apache.org/ for information about the Apache Commons project");
                text.append("\n");
                text.append("The Google Guava libary is used under the Apache license. ");
                text.append("\n");
                text.append("See https://code.google.com/p/guava-libraries/source/checkout for source information");
                text.append("\n");
                text.append("See http://www.jfree.org/index.html for information about the JFreeChart and JCommon libraries ");
                text.append("\n");
                text.append("published by JFree.org under the LGPL.  LGPL information is available at http://www.gnu.org/licenses/lgpl.html");
                text.append("\n");
                text.append("Custom modifications to certain JFreeChart classes are published at https://repo.example/jfreechart-quickeditmods");
                text.append("\n");    
              

				JOptionPane.showMessageDialog(frame, text.toString());

			}
		});
	}

	/**************************************************************/
	public String getVersion() {
	    
	    // Reads the version from a resource next to this class.
	    return VersionFile.getVersion(getClass(), "/spry/ui/QuickEditApp.version");
	
	}

    public String getBuildDate() {

        // Looks in the working directory for a jar under each candidate name in turn, then in a
        // sibling "lib" directory. The first jar that exists gives its modification time as the
        // build date.
        if (buildDate == null) {
            File currentDir = new File(System.getProperty("user.dir"));
            File jar = new File("quickEdit.jar");
            if (!jar.exists()) {
            	jar = new File("quickEditPro.jar");
            }
            if (!jar.exists()) {
                jar = new File("quickEditBasic.jar");
            }
            if (!jar.exists()) {
        	    jar = new File(new File(currentDir.getParentFile(), "lib"), "QuickEdit.jar");
            }

            if (jar.exists()) {
        	    Date bd = new Date(jar.lastModified());
                DateFormat df = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
                buildDate = df.format(bd);

            }
        }
        // "Unknown" is not cached, so later calls search for the jar again.
        if (buildDate == null) {
           return "Unknown";
        }
        return buildDate;
    }
  

	/**************************************************************/
	public JFrame getFrame() {
		return frame;
	}

	public static Properties getProperties() {
	   return props;
	}
	
	
	/**************************************************************/
	private class SaveAction extends AbstractAction {

		/**
		 * Loaded lazily from the "SaveDirectory" preference, and dropped if that directory no
		 * longer exists.
		 */
		private File lastDirectory = null;

		private Preferences prefs = null;

		private QuickEditApp app;

		private static final long serialVersionUID = 1;

		/**************************************************************/
		public SaveAction(QuickEditApp application, ImageIcon icon) {

			super("Save As", icon);

			app = application;

			prefs = Preferences.userNodeForPackage(SaveAction.class);
		}

		/**************************************************************/
		public void actionPerformed(ActionEvent event) {

			try {

				// Checked first so that the later `getCurrentView` call has a view; a current
				// store implies a current view.
				if (app.getCurrentDataStore() == null) {
					JOptionPane.showMessageDialog(app.frame.getContentPane(),
							"There is no current data store to save", "Error saving data",
							JOptionPane.ERROR_MESSAGE);
					return;
				}

				StringBuffer messageBuffer = new StringBuffer();
				// `isSaveAllowed` writes its reason into the buffer, which is shown to the user on
				// refusal.
				if (!app.getCurrentDataStore().isSaveAllowed(messageBuffer)) {
					JOptionPane.showMessageDialog(app.frame.getContentPane(), messageBuffer.toString(),
							"Error saving data", JOptionPane.ERROR_MESSAGE);
					return;
				}

				// Should make this have filters for file types
				// for ASCII to then have the option of converting
				// (to have option of file name suffix)
				// Should set this chooser to save previous options
				JFileChooser chooser = new JFileChooser();
				chooser.setMultiSelectionEnabled(false);

				if (lastDirectory == null) {
					// An empty default means the chooser opens in its own default directory.
					String dirName = prefs.get("SaveDirectory", "");
					if (!dirName.equals("")) {
						lastDirectory = new File(dirName);
						if (!lastDirectory.exists()) {
							lastDirectory = null;
						}
					}
				}
				
				if (lastDirectory != null) {
				    chooser.setCurrentDirectory(lastDirectory);
				}
				
				DataFileView view = getCurrentView();
				
				DataStore store = view.getDataStore();
				List<LotInsertion> insertions = store.getLotInsertions();
				
				// The suggested name is the first lot insertion's source name with "copy_" in
				// front, in the same directory. Example: a source of /data/lot1.stdf suggests
				// /data/copy_lot1.stdf.
				if (insertions != null && insertions.size() > 0) {
					File sourceFile = insertions.get(0).getSourceFile().getSourceFile();
					
				    File newFile = new File(sourceFile.getParentFile(), "copy_" +  sourceFile.getName());
                    chooser.setSelectedFile(newFile);
				}
				
				// A null parent lets Swing place the dialog without a parent frame.
				int saveOption = chooser.showSaveDialog(null);
				if (saveOption == JFileChooser.APPROVE_OPTION) {
                    File saveFile = chooser.getSelectedFile();
                    
                    OutputStream output =  new BufferedOutputStream(new FileOutputStream(saveFile));
                    
                    // The gzip wrapper goes outside the buffered file stream, so closing `output`
                    // finishes the gzip trailer and then flushes the file.
                    if (FileUtils.isGzipped(saveFile)) {
                        output = new GZIPOutputStream(output);
                    }

                    try {
                        // add the audit record if needed
                        if (getInstance().auditWriter != null && app.getCurrentDataStore() instanceof StdfDataStore) {
                        	StdfDataStore ds =  (StdfDataStore) app.getCurrentDataStore();
                        	ATR auditAtr = auditWriter.createAuditRecord(view.getEditedRecords());
                        	if (auditAtr != null) {
                        	    ds.insertRecord(auditAtr, 1); 
                        	}
                        }
                    
                        app.getCurrentDataStore().save(output);
                    } finally {
                        // Closing in `finally` releases the file even when `save` throws; the
                        // exception then reaches the catch blocks below.
                        output.close();
                    }
                    logger.info("Finished saving " + saveFile.getAbsolutePath() );
				}
			}

			catch (IOException ex) {
				StringBuffer message = new StringBuffer("Error saving file: ");
				message.append(ex.getMessage());
				JOptionPane.showMessageDialog(null, message.toString());
				System.out.println(message.toString());
				return;
			} catch (Exception e) {
			    QuickEditExceptionHandler.getInstance().handleException(e);	
			}
		}

		/**************************************************************/
		public boolean isEnabled() {
			// Always enabled; the checks in `actionPerformed` decide whether anything is saved.
			return true;
		}
	}

	private  void doDefaultStartupAction() {
		if (fileOpen != null) {
		    // Simulates a user click, so the item's action runs exactly as it would from the menu.
		    fileOpen.doClick();
		}
	}
	
    /***********************************************************************/
    protected void readFileList(String fileName) {

		// Reads one path per line. Every line, blank ones included, becomes a `DataFile`, and the
		// whole list loads as one batch with no post-load action.
		try {

		    File listFile = new File(fileName);

		    // A missing list file is logged, not thrown, so startup continues with the window
		    // open.
		    if (!listFile.exists()) {
			Logger.getLogger("spry.reader.stdf").warning("File list file " + listFile.getCanonicalPath() + " does not exist.");
			return;
		    }

	            LineNumberReader lineReader = new LineNumberReader(new FileReader(listFile));
	    	    boolean moreData = true;

		    ArrayList<String> fileList = new ArrayList<String>();
		    while (moreData) {
	    	        String nextLine = lineReader.readLine();
	    	        if ( nextLine == null) {
		    	    moreData = false;
	    	        } else {
			    fileList.add(nextLine);
	    	        }
		    }
		    lineReader.close();

			DataFile[] files = new DataFile[fileList.size()];
			int index = 0;
			for (String name: fileList) {
		    	files[index++] = new DataFile(new File(name));
		    }
			
			// Files are merged only when the option value is the `Boolean.TRUE` instance itself.
			this.createView(files, NewOptionsManager.getInstance().getOption("Merge Simultaneously Opened Files") ==Boolean.TRUE, null, null); 
	    	

		} catch (Exception e) {
			e.printStackTrace();
		}

    }

	public void windowOpened(WindowEvent e) {
	}

	public void windowClosing(WindowEvent e) {
	}

	/**
	 * Each view is closed when the main window closes, and the map is then emptied so the views
	 * are not reused.
	 */
	public void windowClosed(WindowEvent e) {
		// make sure to call the close method on each view
		if (frameViews != null) {
			for (DataFileView view: frameViews.values()) {
				 view.close();
			}
			frameViews.clear();	
		}
	}

	public void windowIconified(WindowEvent e) {
	}

	public void windowDeiconified(WindowEvent e) {
	}

	public void windowActivated(WindowEvent e) {
	}

	public void windowDeactivated(WindowEvent e) {
	}

    /*****************************************************************/
    private static Set<Long> getAppKeys() {
    	// Returns null when the "base" property has no entry in `keys`.
    	String base = props.getProperty("base");

    	return keys.get(base);   	
    }
    
    /*****************************************************************/
    public static void launchWithFiles(DataFile[] files, Runnable launchAction) {
    	   // The window is shown before loading starts, so the progress dialog has a visible
    	   // parent.
    	   QuickEditApp app = getInstance();
		   app.show();
    	   if( files != null && files.length > 0) {
    		   app.createView(files, NewOptionsManager.getInstance().getOption("Merge Simultaneously Opened Files")==Boolean.TRUE, null, launchAction);
           }
    }
    
    /*****************************************************************/
    public static void launchWithFiles(String[] args, int firstIndex, Runnable launchAction) {
    	// One slot per remaining argument; a null or empty argument leaves a null slot, which the
    	// worker skips. Example: args {"-chart", "c", "a.stdf", ""} with firstIndex 2 gives
    	// {a.stdf, null}.
    	DataFile[] files =  new DataFile[args.length-firstIndex];
        int fileIndex =0;
        
        while (firstIndex < args.length) {
        	if (args[firstIndex] != null && ! args[firstIndex].isEmpty()) {
        		files[fileIndex] = new DataFile(new File(args[firstIndex]));
        	}
		    firstIndex++;
		    fileIndex++;
		}
        
        launchWithFiles(files, launchAction);
        
    }
    
/*****************************************************************/
	public static void main(String[] args) {
		// Opening the arguments happens only after the license check passes.
		try {

	        String appBase = props.getProperty("base");
	        BigInteger serialNumber = LicenseChecker.findSerialNumber(appBase );
			
			if ( LicenseChecker.VerifyValidSerialNumber(serialNumber, getAppKeys(), blackListKeys, apiKey)) {
				openArguments(args);
			} else {

	    	   // On the registration path the window opens without loading the command-line
	    	   // arguments, even when registration succeeds.
	    	   JOptionPane.showMessageDialog(null, "You do not have a valid QuickEdit license installed.");

	    	   LicenseRegisterTool lrt = new LicenseRegisterTool(appBase, props.getProperty("QuickEdit"), validationCall);
	    	   if ( lrt.performRegisterLicense() ) {	    	   
                   QuickEditApp view = getInstance();
                   view.show();
		       }
	    	   
			}
		} catch (Throwable e) {
			// Any failure, including license lookup errors, is printed and the program does not
			// open a window.
			e.printStackTrace();
		}
	}

	/** What main runs once the licence checks out: shows the window and opens what the arguments name. */
	static void openArguments(String[] args) {
			   // initialize the reader factory
               DataFileReaderFactory.getInstance();

               // The window is shown before parsing, so later file loads can show their progress
               // dialogs.
               QuickEditApp app = getInstance();
    		   app.show();

			   int argsIndex = 0;
			   Runnable launchAction = null;
			   
               // "-list" loads a list file, and "-chart" records a chart to open after loading.
               // The first other argument is taken, with all later ones, as a file path, which
               // ends parsing.
               while (argsIndex < args.length) {
                
            	   if (args[argsIndex].equals("-list")) {
            		     
            	    	argsIndex++;
            	    	if (argsIndex < args.length) {
            	    		app.readFileList(args[argsIndex++]);
            	    	}
            		   
            	   } else if ( args[argsIndex].equals("-chart")) {
            		    argsIndex++;
            		    if (argsIndex < args.length) {
            		    	
            		        String startingChart = args[argsIndex++];
            		        System.out.println("chart name is " + startingChart);
            		        // The chart action runs from the worker's `done`, after the files are
            		        // in a view. It applies only to files given after "-chart", not to a
            		        // "-list" file.
            		        launchAction = () ->  {
            		        				CreateChartAction chartAction = CreateChartAction.getChartAction(startingChart);
            		        				if (chartAction != null) {
            		        				    chartAction.actionPerformed(null);
            		        				} else {
            		        					System.out.println("Chart action is null");
            		        				}
            		        			};
            		    }
            	   } else {
            		    launchWithFiles(args, argsIndex, launchAction); 
           			    argsIndex = args.length;
            	   }
			   }
               
               // `argsIndex` stays 0 only when there are no arguments, and only then does the
               // default open action run.
               if ( argsIndex == 0) {
        		    app.doDefaultStartupAction();
               }
	}
}
