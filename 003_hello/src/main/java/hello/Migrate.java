/*
 * A Java ME MIDlet that sends the phone's contacts out in one of two ways, picked in startApp. In
 * QR mode it reads every contact list, turns each contact into vCard text and packs the cards into
 * JSON-like pages. Each page is gzipped, Base64 encoded and drawn as a QR code on QRCanvas, with
 * the next page read ahead while the current one is on screen. In Bluetooth mode it shows a
 * remote-device screen, and exportContacts writes a header plus every contact from PimContactsDao,
 * on the executor thread. Shared fields carry the reading position between threads and pages:
 * mCurPIMIndex, mCurItems, mNextItem and the contact counters. User commands all come back through
 * commandAction.
 */
package hello;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.googlecode.compress_j2me.gzip.Gzip;

import executor.ExecutorThread;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.pim.Contact;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMItem;
import javax.microedition.pim.PIMList;
import javax.microedition.pim.UnsupportedFieldException;

import util.ResourceBundle;

/**
 * Migrate contact cards from legacy phones.
 */
public class Migrate extends MIDlet implements CommandListener {
  private static final boolean DEBUG_MODE = false;

  private static final int META_LEN = 200;

  /** The "QR code" view. */
  private QRCanvas mCanvas = null;

  /** Dialog shown on start and for errors. */
  private Alert mAlert = null;
  
  /** Used for displaying widgets. */
  private Display mDisplay = null;

  /** Max data length possible encoded in a QR image. */
  private int mMaxDataLen = 0;

  /** Collected diagnostic messages. */
  private StringBuffer debug = null;

  /** Platform name of the device. */
  private String mDevice = null;
  
  /**
   * Full-screen canvas that draws the current page's QR code and a "processed/total" page counter.
   * It falls back to text boxes when there is no data or drawing fails. mData is set by showQRCode
   * and is already compressed.
   */
  private class QRCanvas extends Canvas
  {
	private String mData = null;
	/**
	 * Side of the square QR image in pixels. It is the smaller of the canvas width and height, and
	 * the Migrate constructor reads it to pick mMaxDataLen.
	 */
	private int mSize = -1;
	
	public QRCanvas()
	{
		int width = this.getWidth();
		int height = this.getHeight();
		debug.append("----> canvas width=[" + width + "]" + ", height=[" + height + "]\n");
		// For example, a 240x320 canvas gives mSize 240.
		mSize = width > height ? height : width;
	}
	
	int getSize() { return mSize; }
	
	void setData(String data)
	{
		mData = data;
	}
	
    public void paint(Graphics g)
    {
    	System.out.println("QRCanvas.paint()");
    	// paint can run before any page exists, for example when the canvas is shown on cancel. In
    	// that case it swaps in an error text box instead of drawing.
    	if (mData == null)
    	{
    		mDisplay.setCurrent(new TextBox(mError, mQrMsg, 512, TextField.ANY));
    		return;
    	}
    	try
    	{
    		debug.append("paint() msize=[" + mSize + "], len=[" + mData.length() + "]\n");
    		System.out.println("paint() image size=[" + mSize + "], len=[" + mData.length() + "]\n");
    		// The image is rebuilt from mData on every paint. It is not cached between repaints.
    		Image image = createImage(mData, mSize);
    		if (image != null)
    		{
    	    	g.setColor(0xFFFFFF);
    	    	int w = this.getWidth();
    	    	int h = this.getHeight();
    	    	debug.append("----> canvas h=[" + h + "], w=[" + w +"]\n");
    	    	g.fillRect(0, 0, w, h); 
    	    	g.setColor(0x000000);
    	    	// mProcessedContact is advanced by showQRCode before the repaint, so the counter
    	    	// matches the page being drawn.
    	    	String page = "" + mProcessedContact + "/" + mTotalContact;
    	    	// These offsets place the counter in the bottom-right corner, one text width from
    	    	// the right edge and one font height from the bottom.
    	    	int xoffset = w - g.getFont().stringWidth(page);
    	    	int yoffset = h - g.getFont().getHeight();
    	    	debug.append("----> page # offset x=[" + xoffset + "], y=[" + yoffset + "]\n");
    	    	g.drawString(page, xoffset, yoffset, Graphics.TOP | Graphics.LEFT);
    	    	
    	    	// The QR image is centred in the space left over beside and above the counter.
    	    	// Example: w=240, h=320, mSize=240, text width 30, font height 20. Then
    	    	// xoffset=-30 gives x=0, and yoffset=300-240=60 gives y=30.
    	    	xoffset = xoffset - mSize;
    	    	yoffset = yoffset - mSize;
    	    	int x = (w == mSize || xoffset < 0) ? 0 : (xoffset / 2);
    	    	int y = (h == mSize || yoffset < 0) ? 0 : (yoffset / 2);
    	    	debug.append("----> qr offset x=[" + x + "], y=[" + y + "]\n");
    	    	g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    	    	System.out.println("--> after drawImage()!");
    		}
    		else
    		{
    			// A null image means createImage caught a WriterException and logged it, so the
    			// collected debug text is shown.
    			mDisplay.setCurrent(new TextBox(mError, debug.toString(), 2048, TextField.ANY));
    		}
    	}
    	catch (Exception e)
    	{
			System.out.println("----> Exception creating image !!! e=["+ e.getMessage() + "]\n");
    		debug.append("Exception creating Image!!! e=["+ e.getMessage() + "]\n");
    		mDisplay.setCurrent(new TextBox(mError, mQrMsg + "\n" + debug.toString(), 2048, TextField.ANY));
    	}
    	catch (Throwable t1)
    	{
			System.out.println("----> Throwable creating image !!! e=["+ t1.getMessage() + "]\n");
        	System.out.println("--> Total memory=[" + Runtime.getRuntime().totalMemory() + "]");
        	System.out.println("--> Free memory=[" + Runtime.getRuntime().freeMemory() + "]");
        	t1.printStackTrace();
    		debug.append("Throwable creating Image!!! e=["+ t1.getMessage() + "]\n");
    		int len = debug.length();
    		try
    		{
    			// A TextBox can't hold more than its max size, so longer debug text is cut to its
    			// first 4096 chars. If building the box still fails, the inner catch shows a short
    			// box with just the length.
    			if (len < 4096)
    				mDisplay.setCurrent(new TextBox(
    						"ERROR", 
    						"Failed to load image! e=[" + t1 + "]\n" + debug.toString(), 4096, TextField.ANY));
    			else
    				mDisplay.setCurrent(new TextBox(
    						"ERROR", 
    						"Failed to load image! e=[" + t1 + "]\n" + debug.toString().substring(0, 4096), 4096, TextField.ANY));
    		}
    		catch (Exception e1)
    		{
    			mDisplay.setCurrent(new TextBox("Debug", "len=" + len + "\n" + "Failed to log debug string", 128, TextField.ANY));
    		}
    	}
    }
  }

  /** Renders the data as a black and white QR code image of the given size. */
  private Image createImage(String data, int size) {
    debug.append("createImage(" + size + "), data len=[" + data.length() + "]\n");
    QRCodeWriter writer = new QRCodeWriter();
    try {
      BitMatrix matrix = writer.encode(data, BarcodeFormat.QR_CODE, size, size);
      int width = matrix.getWidth();
      int height = matrix.getHeight();
      debug.append("----> matrix width=[" + width + "], height=[" + height + "]\n");
      int[] rgb = new int[height * width];
      int count = 0;
      for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
          // count walks the array row by row, so each pixel lands at y*width+x, the layout
          // createRGBImage expects.
          rgb[count++] = matrix.get(x, y) ? 0x000000 : 0xFFFFFF;
        }
      }
      return Image.createRGBImage(rgb, width, height, false);
    } catch (WriterException e) {
      debug.append("WriterException creating QRCode!!! e=[" + e.getMessage() + "]\n");
      return null;
    }
  }
  
  private Command mCmdExit;
  private Command mCmdStart = null;
  private Command mCmdNext = null;
  private Command mCmdCancel = null;
  private Vector mResult = null;
  
  protected String mExit;
  protected String mStart;
  protected String mCancel;
  protected String mTitle;
  protected String mNext;
  protected String mError;
  protected String mQrMsg;
  private String mExpErr;
  
  private String mContacts = null;

  private int mCurIndex = 0;
  
  private String mMetaData = null;
  
  /** Next page to display. */
  private String mNextData = null;
  
  /** True if next data is the last page. */
  private boolean mLastData = true;
  
  /** Total number of contacts. */
  private int mTotalContact = 0;
  
  /** Number of contacts processed to generate QR codes. */
  private int mProcessedContact = 0;
  
  /** Number of contacts processed for generating the next page of QR codes. */
  private int mNextProcessed = 0;
  
  /** vCard text of the contact read ahead for the next page. */
  private String mNextItem = null;

  /**
   * Order matters here. debug must exist before the QRCanvas constructor appends to it, and
   * mDevice must be set before getMaxAlphaLen checks the platform. The canvas is built first
   * because its size picks the page length limit.
   */
  public Migrate()
  {
	  String locale = System.getProperty("microedition.locale");
	  mLocale = locale != null ? locale : "en-US";
	  mDisplay = Display.getDisplay(this);
	  mDevice = System.getProperty("microedition.platform");
	  debug = new StringBuffer();

	  mCanvas = new QRCanvas();
	  int screenSize = mCanvas.getSize();
	  System.out.println("screenSize = " + screenSize + "\n");
	  mMaxDataLen = getMaxAlphaLen(screenSize);
	  debug.append("max len = " + mMaxDataLen + "\n"); 
	  System.out.println("max len = " + mMaxDataLen + "\n");
}
 

  
  /* (non-Javadoc)
   * @see javax.microedition.midlet.MIDlet#startApp()
   */
  public void startApp() {
    // Falls back to the en-US bundle when none matches the device locale. If that is also missing,
    // an alert is shown and startup stops.
    mBundle = ResourceBundle.getBundle("Resources", mLocale);
    if (mBundle == null) {
      mLocale = "en-US";
      mBundle = ResourceBundle.getBundle("Resources", mLocale);
    }
    if (mBundle == null) {
      mAlert = new Alert("Error!!!");
      mAlert.setString("Cannot transfer contacts from this phone!");
      mAlert.setTimeout(Alert.FOREVER);
      mAlert.addCommand(new Command("Exit", Command.EXIT, 1));
      mAlert.setCommandListener(this);
      Display.getDisplay(this).setCurrent(mAlert);
      return;
    }

    // A null version means PIM contact access is unavailable, so only an alert is shown and no
    // commands are set up.
    String jsr75Version = PimContactsDao.getPimVersion();
    if (jsr75Version == null) {
      Display.getDisplay(this).setCurrent((new Alert(
        (String) mBundle.handleGetObject("unsupp_app"))));
      return;
    }
    
    mError = (String) mBundle.handleGetObject("error");
    mExit = (String) mBundle.handleGetObject("exit");
    mCancel = (String) mBundle.handleGetObject("cancel");
    mStart = (String) mBundle.handleGetObject("start");
    mCmdExit = new Command(mExit, Command.EXIT, 1);
    mBtCmdCancel = new Command(mCancel, Command.EXIT, 1);
    mBtCmdStart = new Command(mStart, Command.OK, 1);
    
    String appMsg = (String) mBundle.handleGetObject("bt_start");
    mTitle = (String) mBundle.handleGetObject("app_bt");
    // Bluetooth mode is used when the API version property is set, or when the property is missing
    // but the discovery class loads. Only a ClassNotFoundException leads to QR mode.
    String btVer = System.getProperty("bluetooth.api.version");
    if (btVer == null) {
      try {
        Class.forName("javax.bluetooth.DiscoveryAgent");

        mAlert = new Alert(mTitle);
        mAlert.setString(appMsg);
        mAlert.setTimeout(Alert.FOREVER);
        dao = new PimContactsDao();
        // startApp can run again after a pause. The flag keeps the worker thread from being
        // started twice, which Thread.start would reject.
        if (!executorStarted) {
          executorThread.start();
          executorStarted = true;
        }
        mAlert.addCommand(mBtCmdStart);
        mAlert.addCommand(mBtCmdCancel);
        mAlert.setTimeout(Alert.FOREVER);
      }
      catch (ClassNotFoundException e) {
        // QR mode swaps in QR-specific title and message texts. It also creates the Next, Cancel
        // and Start commands that commandAction compares against.
        mTitle = (String) mBundle.handleGetObject("app_qr");
        appMsg = (String) mBundle.handleGetObject("qr_start");

        mAlert = new Alert(mTitle);
        mNext = (String) mBundle.handleGetObject("next");
        mCmdNext = new Command(mNext, Command.OK, 1);
        mCmdCancel = new Command(mCancel, Command.EXIT, 1);
        mCmdStart = new Command(mStart, Command.OK, 1);
        mAlert.setString(appMsg);
        mAlert.setTimeout(Alert.FOREVER);
        mAlert.addCommand(mCmdStart);
        mAlert.addCommand(mCmdCancel);
      }
    } else {
      mAlert = new Alert(mTitle);
      mAlert.setString(appMsg);
      mAlert.setTimeout(Alert.FOREVER);
      dao = new PimContactsDao();
      if (!executorStarted) {
        executorThread.start();
        executorStarted = true;
      }
      mAlert.addCommand(mBtCmdStart);
      mAlert.addCommand(mBtCmdCancel);
    }
    // Both modes end with the same listener and display step. Commands from the start alert then
    // reach commandAction.
    mAlert.setCommandListener(this);
    Display.getDisplay(this).setCurrent(mAlert);
  }

  /* (non-Javadoc)
   * @see javax.microedition.midlet.MIDlet#pauseApp()
   */
  public void pauseApp() {
  }
  
  /* (non-Javadoc)
   * @see javax.microedition.lcdui.CommandListener#commandAction(javax.microedition.lcdui.Command, javax.microedition.lcdui.Displayable)
   */
  public void commandAction(Command command, Displayable displayable) {
    // Commands are matched by object identity against the fields set in startApp. Commands of the
    // mode not chosen stay null and never match.
    if (command == mCmdExit) {
    	try {
			destroyApp(true);
		} catch (MIDletStateChangeException e) {
			e.printStackTrace();
		}
		notifyDestroyed();
    } else if (command == mCmdCancel) {
      mDisplay.setCurrent(mCanvas);
      if (mAlert != null) {
        mAlert.removeCommand(mCmdStart);
        mAlert.removeCommand(mCmdCancel);
      }
      try {
        destroyApp(true);
      } catch (MIDletStateChangeException ex) {
        ex.printStackTrace();
      }
      notifyDestroyed();
    } else if (command == mCmdStart) {
      // These messages are loaded before reading starts because paint and showQRCode use mQrMsg
      // for their error boxes.
      mQrMsg = (String) mBundle.handleGetObject("err_qr");
      mExpErr = (String) mBundle.handleGetObject("err_export");
      getVCard();
    } else if (command == mCmdNext) {
      // Next is removed first so it can't be pressed again until prepareNext has the following
      // page ready and adds it back.
      mCanvas.removeCommand(mCmdNext);
      showQRCode(mNextData);
    } else if (command == mBtCmdStart) {
      mExpErr = (String) mBundle.handleGetObject("err_export");
      doExport();
    } else if (command == mBtCmdCancel) {
    	try {
			destroyApp(true);
		} catch (MIDletStateChangeException ex) {
			ex.printStackTrace();
		}
		notifyDestroyed();
    }
  }
  
  private String mMeta = null;

  /** Names of the contact lists. */
  private String[] mPIMNames = null;

  /** Number of contact lists. */
  private int mPIMNum = 0;
  
  /** Opened contact lists, one for each of {@literal mPIMNames}. */
  private PIMList[] mPIMList = null;
  
  /**
   * Index of the contact list being read. It is shared by the getVCard reading thread and each
   * prepareNext thread.
   */
  private int mCurPIMIndex = 0;
  
  /**
   * Enumeration of the current list, kept across pages so prepareNext resumes right after the last
   * contact read.
   */
  private Enumeration mCurItems = null;
  
  /**
   * Item count per contact list, parallel to mPIMNames. Filled by countItems.
   */
  private int[] mPIMItemCount = null;
  
  /**
   * Builds the "meta" member, for example "meta":{"count":{"A":3,"B":5},"dev":"..."}. Contacts are
   * counted only while mTotalContact is still 0. Later pages reuse the counts, but an empty phone
   * recounts every time.
   */
  private String getMeta() {
    StringBuffer buf = new StringBuffer();
    buf.append("\"meta\":{");
    if (mTotalContact == 0) {
    	countItems();
    }
    System.out.println("--> after count items, mPIMNum=[" + mPIMNum + "]!!!");
    for (int i = 0; i < mPIMNum; i++) {
      debug.append("" + mPIMNames[i] + " count=" + mPIMItemCount[i] + "\n");
    }
    if (mPIMNum > 0) {
      // "\"meta\":{" is 8 chars long, so a longer buffer means a member is already there and needs
      // a comma first.
      if (buf.length() > 8) {
        buf.append(",");
      }
      buf.append("\"count\":{");
      for (int i = 0; i < mPIMNum; i++) {
        if (i > 0) {
          buf.append(",");
        }
        buf.append("\"").append(mPIMNames[i]).append("\":").append(mPIMItemCount[i]);
      }
      buf.append("}");
    }

    appendMeta("dev", "microedition.platform", buf);
    buf.append("}");
    debug.append("meta data:" + buf.toString());
    return buf.toString();
  }
  
  private void appendMeta(String meta, Vector data, StringBuffer buf) {
    if (meta != null && data != null) {
      if (buf.length() > 8) {
        buf.append(",");
      }
      buf.append("\"").append(meta).append("\":").append(data.size());
    }
  }

  /**
   * Adds "meta":"value" from a system property and skips it when the property is missing. A
   * platform reported as "j2me", in any case, is replaced by the device.model property.
   */
  private void appendMeta(String meta, String prop, StringBuffer buf) {
	String value = System.getProperty(prop);
	if (value != null && value.equalsIgnoreCase("j2me"))
		value = System.getProperty("device.model"); 
    if (value != null) {
      if (buf.length() > 8) {
        buf.append(",");
      }
      buf.append("\"").append(meta).append("\":\"").append(value).append("\"");
    }
  }

  /**
   * Gzips the text's bytes in the default encoding and Base64 encodes the result. If compression
   * throws, the text is returned unchanged, so a page may hold either form.
   */
  private String compress(String data)
  {
  	ByteArrayInputStream bais = new ByteArrayInputStream(data.getBytes());
  	ByteArrayOutputStream baos = new ByteArrayOutputStream();
  	try
  	{
  		Gzip.gzip(bais, baos);
  		String result = Base64.encode(baos.toByteArray());
  		System.out.println("compress() " + data.length() + "->" + result.length());
		return result;
  	}
    catch (Exception e)
    {
    	debug.append("Exception compressing data!!! e=["+ e.getMessage() + "]\n");
    	return data;
    }
  	finally
    {
  		if (baos != null) {
			try { baos.close(); } catch (IOException e1) { }
		}
  		if (bais != null) {
			try { bais.close(); } catch (IOException e1) { }
		}
    }
  }

  /**
   * Lists the contact list names once, then opens every list read-only and counts its items into
   * mPIMItemCount and mTotalContact. The lists are left open in mPIMList for the reading threads,
   * which close each one once it has been fully read. If listPIMLists returns null, mPIMNum stays
   * 0 and no list is read.
   */
  private void countItems() {
    try {
      if (mPIMNames == null) {
        mPIMNames = PIM.getInstance().listPIMLists(PIM.CONTACT_LIST);
      }

      if (mPIMNames == null) {
        System.out.println("PIMList is null!!!");
        debug.append("Got null pim lists!\n");
        return;
      } else {
        mPIMNum = mPIMNames.length;
        mPIMItemCount = new int[mPIMNum];
        mPIMList = new PIMList[mPIMNum];
        for (int i = 0; i < mPIMNum; i++) {
          mPIMList[i] = PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY, mPIMNames[i]);
          mPIMItemCount[i] = 0;
          if (mPIMList[i] != null) {
            Enumeration items = mPIMList[i].items();
            while (items.hasMoreElements()) {
              items.nextElement();
              mPIMItemCount[i]++;
              mTotalContact++;
            }
          }
        }
      }
    } catch (PIMException e) {
      debug.append("PIMException counting contact list!!! e=[" + e.getMessage() + "]!!!\n");
    } catch (SecurityException e) {
      debug.append("SecurityException counting contact list!!! e=[" + e.getMessage() + "]!!!\n");
    } catch (IllegalArgumentException e) {
      debug.append("IllegalArgumentException counting contact list!!! e=[" + e.getMessage() + "]!!!\n");
    }
  }

  /**
   * Strips the fields in UNSUPPORTED_FIELDS from the contact, then serializes it as vCard 2.1 in
   * UTF-8. Returns null if a PIM, encoding, security or argument error was logged.
   */
  private String getVCard(Contact item) {
    ByteArrayOutputStream bos = null;
    String vcard = null;
    try {
      // remove unsupported fields
      removeUnsupported(mPIMList[mCurPIMIndex],item);
      bos = new ByteArrayOutputStream();
      PIM.getInstance().toSerialFormat(item,
                                       bos,
                                       "UTF-8",
                                       "VCARD/2.1");
      vcard = bos.toString();
    } catch (UnsupportedEncodingException e) {
        debug.append("UnsupportedEncodingException reading contact list!!! e=["
                     + e.getMessage() + "]!!!\n");
    } catch (PIMException e) {
      debug.append("PIMException reading contact list!!! e=[" + e.getMessage()
                   + "]!!!\n");
    } catch (SecurityException e) {
      debug.append("SecurityException reading contact list!!! e=[" + e.getMessage()
                   + "]!!!\n");
    } catch (IllegalArgumentException e) {
      debug.append("IllegalArgumentException reading contact list!!! e=[" +
                   e.getMessage() + "]!!!\n");
    } finally {
      if (bos != null) {
        try { bos.close(); } catch (IOException e1) { }
      }
    }
    return vcard;
  }
  
  /**
   * Shows a "reading" box, then builds the first page on a new thread so the UI stays responsive.
   * A page looks like {"meta":{...},"listName":"card\ncard\n"}, with one key per list. A full page
   * ends in ,"more":1}.
   */
  private void getVCard() {
	  mDisplay.setCurrent(new TextBox(
		         mTitle, 
		         (String)mBundle.handleGetObject("qr_read"), 64, TextField.ANY));
	  new Thread(
		      new Runnable() {
		        public void run() {
		          try {
		            StringBuffer buf = new StringBuffer();
		        	  buf.append("{").append(getMeta());
		            int count = 0;
		            mCurPIMIndex = 0;
		            while (mCurPIMIndex < mPIMNum) {
		            	System.out.println("mCurPIMIndex = " + mCurPIMIndex + "\n");

		            	boolean firstElem = true;
		            	PIMList pimList = mPIMList[mCurPIMIndex];
		            	mCurItems = pimList.items();
		            	while (mCurItems.hasMoreElements()) {
		            		// The next contact is read before the size check. A contact that
		            		// doesn't fit stays in mNextItem and becomes the first card of the
		            		// next page.
		            		mNextItem = getVCard((Contact)mCurItems.nextElement());
	            			// The check runs before appending, so a page can pass mMaxDataLen by
	            			// up to one vCard plus the closing text. On the named platform
	            			// prefixes a page is also cut once more than 5 contacts have been
	            			// added.
	            			if (buf.length() >= mMaxDataLen || 
	            				(mDevice != null && (mDevice.startsWith("NokiaX2-01") || mDevice.startsWith("j2me")) && count > 5)) {
		            			// prepare for the next page
		            			if (firstElem) {
		            				// firstElem means no list string has been opened yet, so only
		            				// the object needs closing. Otherwise the open string is
		            				// closed with a quote first.
		            				buf.append(", \"more\":1}");
		            			} else {
		            				buf.append("\", \"more\":1}");
		            			}
		            			// show the qr code
		            			System.out.println("show qr code ...count=[" + count + "], sb len=[" + buf.length() + "]\n");
		            			// Clearing mLastData makes showQRCode start prepareNext for the
		            			// following page.
		            			mLastData = false;
		            			showQRCode(buf.toString());
		            			System.out.println("returning...\n");
			            		// Returning here keeps mCurPIMIndex and mCurItems pointing into
			            		// the current list, which is still open.
			            		return;
		            		} else {
		            			if (firstElem) {
		            				buf.append(",\"").append(mPIMNames[mCurPIMIndex]).append("\":\"");
		            			}
		            			buf.append(mNextItem).append("\n");
		            			
		            			count++;
		            			mProcessedContact++;
		            			firstElem = false;
		            		}
		            	}
		            	if (!firstElem) {
		            		buf.append("\"");
		            	}
		            	// A list is closed only after all of its contacts have been read. The next
		            	// list is then taken from mPIMList.
		            	mPIMList[mCurPIMIndex].close();
		            	mCurPIMIndex++;
		            }
                    buf.append("}");
                    // show the last qr code
                    System.out.println("show last qr code ...\n" + buf.toString());
                    showQRCode(buf.toString());
		          } catch (SecurityException e) {
		            debug.append("SecurityException reading contact list!!! e=[" + e.getMessage()
		                         + "]!!!\n");
		            // A null page makes showQRCode show the error text box instead of a QR code.
		            showQRCode(null);
		          } catch (IllegalArgumentException e) {
		            debug.append("IllegalArgumentException reading contact list!!! e=[" +
		                         e.getMessage() + "]!!!\n");
		            showQRCode(null);
		          } catch (PIMException e) {
				    debug.append("PIMException closing PIMList!!! e=[" + e.getMessage() + "]\n");
				    showQRCode(null);
				  }
		        }
		      }
		  ).start();
	}
  
  /**
   * Builds the page after the one on screen, in the background. It starts with the carried-over
   * mNextItem under the current list's key and keeps reading the same enumeration. When the page
   * is ready it stores it in mNextData and adds the Next command. mNextProcessed counts the
   * contacts on this page for showQRCode to add later.
   */
  private void prepareNext() {
	  new Thread(
	      new Runnable() {
	        public void run() {
	        	mNextProcessed = 0;
	          try {
	        	StringBuffer buf = new StringBuffer();
	            buf.append("{").append(getMeta());
	            // start with the contact read ahead for this page
	            buf.append(",").append("\"").append(mPIMNames[mCurPIMIndex]).append("\":\"").append(mNextItem).append("\n");
	            // count starts at 1 because the carried-over contact is already in the buffer.
	            int count = 1;
	            mNextProcessed++;
	            boolean firstList = true;
	            while (mCurPIMIndex < mPIMNum) {
	            	if (!firstList) {
	            		// Only lists after the first need a fresh enumeration. The first one
	            		// continues the mCurItems left by the previous page.
	            		mCurItems = mPIMList[mCurPIMIndex].items();
	            	}
	            	boolean firstElem = true;
	            	while (mCurItems.hasMoreElements()) {
	            		mNextItem = getVCard((Contact)mCurItems.nextElement());
	            		if (buf.length() >= mMaxDataLen) {
		            		if (firstElem) {
		            			buf.append(", \"more\":1}");
		            		} else {
		            			buf.append("\", \"more\":1}");
		            		}
	            			// show the qr code
	            			System.out.println("show qr code ...count=[" + count + "], sb len=[" + buf.length() + "]\n");
	            			mNextData = buf.toString();
	            			// When the page is full, mLastData stays false, so showing this page
	            			// will trigger yet another prepareNext.
	            			mCanvas.addCommand(mCmdNext);
		            		return;
	            		} else {
	            			// On the first list the key and open quote were written above with the
	            			// carried-over contact, so no new key is added.
	            			if (firstElem && !firstList) {
	            				buf.append(",\"").append(mPIMNames[mCurPIMIndex]).append("\":\"");
	            			}
	            			buf.append(mNextItem).append("\n");
	            			count++;
	            			mNextProcessed++;
	            			firstElem = false;
	            		}
	            	}
	            	// The first list's string is always open because it holds the carried-over
	            	// contact, so its quote is always closed.
	            	if (firstList || !firstElem) {
	            		buf.append("\"");
	            	}
	            	mPIMList[mCurPIMIndex].close();
	            	mCurPIMIndex++;
	            	firstList = false;
	            }
                buf.append("}");
                // show the qr code
              	mNextData = buf.toString();
                // All lists have been read, so showing this page won't start another read-ahead.
                mLastData = true;
                mCanvas.addCommand(mCmdNext);
	          } catch (SecurityException e) {
	            debug.append("SecurityException reading contact list!!! e=[" + e.getMessage()
	                         + "]!!!\n");
	          } catch (IllegalArgumentException e) {
	            debug.append("IllegalArgumentException reading contact list!!! e=[" +
	                         e.getMessage() + "]!!!\n");
	          } catch (PIMException e) {
			    debug.append("PIMException closing PIMList!!! e=[" + e.getMessage() + "]\n");
			  } 
	        }
	      }
	    ).start();
  }
  
  /**
   * Show the QR code of the data.
   * @see QRCanvas#paint(Graphics)
   * @param data the text to encode
   */
  private void showQRCode(String data) {
	  // A null or blank page, which the reading threads use for failures, shows the error message
	  // instead of a QR code.
	  if (data == null || data.trim().length() == 0) {
		  mDisplay.setCurrent(new TextBox(mError, mQrMsg, 128, TextField.ANY));
		  return;
	  }
	  debug.append("showQRCode(" + data.length() + "]\n");
	  mCanvas.setData(compress(data));
	  // a page is shown once but painted many times: count it and read ahead here, not in paint()
	  mProcessedContact = mProcessedContact + mNextProcessed;
	  if (!mLastData)
	  {
		  System.out.println("prepare next...\n");
		  prepareNext();
	  }
	  else
	  {
		  System.out.println("Last page!\n");
	  }
  	  // Repaint is requested and the canvas made current after the data and counter are set, so
  	  // paint draws this page. Exit and the listener are attached each time the canvas is shown.
  	  mCanvas.repaint();
      System.out.println("showQRCode() calling mDisplay.setCurrent(mCanvas) ...\n");
      mDisplay.setCurrent(mCanvas);
      mCanvas.addCommand(mCmdExit);
      mCanvas.setCommandListener(this);
  }

  private Vector getVCard(String pimList) {
	  debug.append("getVCard(" + pimList + ")\n");
	  Vector result = new Vector();
	  ByteArrayOutputStream bos = null;
	  PIMList list = null;
	  try {
		  list = PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY, pimList);
		  int count = 0;
		  Enumeration items = list.items();
		  while (items.hasMoreElements()) {
			 Contact item = (Contact)items.nextElement();
			 count++;
		  }
		  debug.append("--> count=" + count + "\n");
	  } catch (PIMException e) {
		  debug.append("PIMException reading vcard!!! e=[" + e.getMessage()
				  + "]\n");
		  return null;
	  } catch (Exception e) {
		  debug.append("Exception reading vcard!!! e=[" + e.getMessage()
				  + "]\n");
		  return null;
	  } catch (Throwable t1) {
		  debug.append("Throwable reading vcard!!! e=[" + t1.getMessage()
				  + "]\n");
		  return null;
	  } finally {
		  if (list != null) {
			  try {
				  list.close();
			  } catch (PIMException e) {
				  debug.append("PIMException closing PIMList!!! e=[" + e.getMessage() + "]\n");
			  }
		  }
		  if (bos != null) {
			  try {
				  bos.close();
			  } catch (IOException e1) { 
				  
			  }
		  }
	  }
	  return result;
  }

  /**
   * Maps the QR side in pixels to the longest page text allowed, stepping down in 4-pixel bands.
   * For example, a side of 240 gives 3927 and 130 gives 1990. Sides under 65 give 0.
   */
  private int getMaxAlphaLen(int size) {
	  // some devices get a fixed limit regardless of the screen size
	  if (mDevice != null && (mDevice.startsWith("Nokia201/") || mDevice.startsWith("NokiaC2-01/")))
		  return 1704;
	  else if (mDevice != null && (mDevice.startsWith("NokiaX2-01") || mDevice.startsWith("j2me")))
		return 1588;
	  else if (size >= 177)
		  return 3927;
	  else if (size >= 173)
		  return 3729;
	  else if (size >= 169)
		  return 3537;
	  else if (size >= 165)
		  return 3351;
	  else if (size >= 161)
		  return 3183;
	  else if (size >= 157)
		  return 3009;
	  else if (size >= 153)
		  return 2840;
	  else if (size >= 149)
		  return 2677;
	  else if (size >= 145)
		  return 2520;
	  else if (size >= 141)
		  return 2369;
	  else if (size >= 137)
		  return 2223;
	  else if (size >= 133)
		  return 2132;
	  else if (size >= 129)
		  return 1990;
	  else if (size >= 125)
		  return 1853;
	  else if (size >= 121)
		  return 1704;
	  else if (size >= 117)
		  return 1588;
	  else if (size >= 113)
		  return 1460;
	  else if (size >= 109)
		  return 1352;
	  else if (size >= 105)
		  return 1249;
	  else if (size >= 101)
		  return 1153;
	  else if (size >= 97)
		  return 1046;
	  else if (size >= 93)
		  return 938;
	  else if (size >= 89)
		  return 854;
	  else if (size >= 85)
		  return  758;
	  else if (size >= 81)
		  return  667;
	  else if (size >= 77)
		  return  619;
	  else if (size >= 73)
		  return  535;
	  else if (size >= 69)
		  return  468;
	  else if (size >= 65)
		  return  395;
	  else
		  return 0;
  }
  
  /** Contact fields removed before serialization. */
  private static final int[] UNSUPPORTED_FIELDS = {
	107, 108, 109, 116, 118, 101, 110, 112, 111, 113, 102
	};

	/**
	 * For each listed field that the list supports, removes every value from the in-memory
	 * contact. Values are removed from the last index down, so the indexes still to be removed
	 * stay valid. An error on one field is logged and the loop moves on to the next field.
	 */
	private void removeUnsupported(PIMList pimList, Contact item) {
	for (int i = 0; i < UNSUPPORTED_FIELDS.length; i++) {
	  int field = UNSUPPORTED_FIELDS[i];
	  if (pimList.isSupportedField(field)) {
		try {
		  int n = item.countValues(field);
		  for (int j = n - 1; j >= 0; j--) {
			  item.removeValue(field, j);
		  }
		} catch (UnsupportedFieldException e) {
			debug.append("UnsupportedFieldException removing data!!! e=[" + e.getMessage()
	                   + "]\n");
		} catch (IllegalArgumentException e) {
			debug.append("IllegalArgumentException removing data!!! e=[" + e.getMessage()
	                   + "]\n");
		} catch (IndexOutOfBoundsException e) {
			debug.append("IndexOutOfBoundsException removing data!!! e=[" + e.getMessage()
	                   + "]\n");
		}
	  }
	}
  }

  /**
   * Worker thread that runs tasks passed to doInThread. startApp starts it once, in Bluetooth mode
   * only.
   */
  private final ExecutorThread executorThread = new ExecutorThread();
  private boolean executorStarted = false;
  private Vector pimItems;
  private PimContactsDao dao;
  private Command mBtCmdCancel = null;
  private Command mBtCmdStart = null;
  protected ResourceBundle mBundle = null;
  private String mLocale = null;

  /**
   * Writes a MIGRATE=platform line when the platform is known, then a CONTACT_COUNT=n line, then
   * every contact from dao in the PIM's first supported format. Returns null after showing an
   * error alert if anything fails. dao is created only in Bluetooth mode, so this must not be
   * called in QR mode.
   */
  public byte[] exportContacts() {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    String platform = System.getProperty("microedition.platform");
    try {
      if (platform != null) {
        platform = new StringBuffer().append("MIGRATE").append("=").append(platform).
          append("\n").toString();
        bos.write(platform.getBytes());
      }
      pimItems = dao.loadAllContacts();
      String contactsCount = new StringBuffer().append("CONTACT_COUNT").append("=").
        append(pimItems.size()).append("\n").toString();
      bos.write(contactsCount.getBytes());
      for (int i = 0; i < pimItems.size(); i++) {
        doExport(bos, (PIMItem)pimItems.elementAt(i));
      }
      return bos.toByteArray();
    } catch (UnsupportedEncodingException e) {
      displayError(mExpErr, e.getMessage());
    } catch (PIMException e) {
      displayError(mExpErr, new StringBuffer().append(e.getMessage()).append("\nReason: ").
                   append(e.getReason()).toString());
    } catch (Exception e) {
      displayError(mExpErr, e.getMessage());
    }
    return null;
  }
  
  /**
   * Writes the export to url + "contacts.vcf" on the executor thread. It creates the file or
   * truncates an existing one before exporting, so a failed export leaves an empty file. The
   * success alert is shown only after the bytes are written.
   */
  void doExportInternal(final String url) {
	    doInThread(new Runnable() {
	      public void run() {
	        byte[] data = null;
	        FileConnection fc = null;
	        OutputStream os = null;
	        boolean exported = false;
	        try {
	          String contactsFile = new StringBuffer().append(url).append(
	            "contacts.vcf").toString();
	          fc = (FileConnection)Connector.open(contactsFile);
	          if (!fc.exists()) fc.create();
	          else {
	            fc.truncate(0);
	          }
	          os = fc.openOutputStream();
	          data = exportContacts();
	          // exportContacts has already shown its own error. The return still runs the finally
	          // block, which closes the stream and the file.
	          if (data == null) return;
	          os.write(data);
	          exported = true;
	        } 
	        catch (IOException e) {
	          e.printStackTrace();
	          displayError(mExpErr, e.getMessage());
	          return;
	        } finally {
	          if (os != null) {
	            try {
	              os.flush();
	              os.close();
	            }
	            catch (IOException ignore) {}
	          }
	          if (fc != null) {
	            try {
	              fc.close();
	            }
	            catch (IOException ignore) {}
	          }
	          if (exported) {
	            Display.getDisplay(Migrate.this).setCurrent(new Alert("Exported to", url, null, 
	                AlertType.INFO));
	          }
	        }
	      }
	    });
	  }

  /**
   * Uses the first serial format the PIM lists for contacts, so the output format depends on the
   * device.
   */
  private void doExport(OutputStream os, PIMItem pimItem) throws PIMException, UnsupportedEncodingException {
	    String fmt;
	    PIM pim = PIM.getInstance();
	    fmt = pim.supportedSerialFormats(PIM.CONTACT_LIST)[0];
	    pim.toSerialFormat(pimItem, os, "UTF-8", fmt); 
	  }

  protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
  }

  public void displayError(String title, String text) {
    Display.getDisplay(this).setCurrent(new Alert(title, text, null, AlertType.ERROR));
  }

  public void displayDialog(String title, String text) {
    Display.getDisplay(this).setCurrent(new Alert(title, text, null, AlertType.INFO));
  }

  /**
   * Hands the task to executorThread so file and PIM work stays off the UI thread.
   */
  public void doInThread(Runnable task) {
    executorThread.doInThread(task);
  }

  public void doExit() {
    notifyDestroyed();
  }

  /**
   * Opens the remote device selection screen, which gets this MIDlet to call back into. Any
   * exception while building it is ignored and the current screen stays.
   */
  private void doExport() {
    try {
      Display.getDisplay(this).setCurrent(new SelectRemoteDeviceScreen(this));
    }
    catch (Exception ignore) {}
  }
}
