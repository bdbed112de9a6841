package com.motorola.frictionless.common.msg;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.SparseArray;

import com.motorola.frictionless.common.FLSUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;

/**
 * Class responsible for reading MMS messages from the database
 * and writing them to a temporary serialized format
 */
public class MmsSerializer {

    public static final String MULTIPART_BOUNDARY = "moto1096127976hcexjlqk";
    public static final String MULTIPART_CONTENT_TYPE = "multipart/form-data;"+" boundary=" + MULTIPART_BOUNDARY;
    public static final String MULTIPART_MMSJSON_NAME = "mms_json";
    public static final String MULTIPART_MMSJSON_CTYPE = "application/json";
    
    
    private static final String TAG = FLSUtils.SummaryTag.FS_Msg.prefix("MmsSer");

    private Context mContext;

    public MmsSerializer(Context ctx){
        mContext  = ctx;
    }

    /**
     * Check whether mms and mms parts are supported
     */
    public boolean isSupported(){
        return MsgUtil.isMmsAndPartSupported(mContext);
    }


    /**
     * Read a mms message and all mms addrs and parts form the telephony database
     * @param c cursor positioned at the mms row
     * @return filled out mms message if we could read it. Expecting the caller of this method
     *         will sanity check the message
     */
    public Mms readFromDatabase(Cursor c){

        Mms outMms = new Mms();

        if(c == null || c.isClosed()){
            FLSUtils.w(TAG, "Encountered invalid cursor");
            return null;
        }

        // Fill out the mms message itself
        ContentValues v = outMms.getVals();
        Mms.Col[] cols = Mms.Col.values();
        for(Mms.Col col : cols){
            putVal(c, v, col.dbCol, col.name(), col.type);
        }

        // Check that we have what we need
        if(!outMms.isValid()){
            FLSUtils.w(TAG, "MMS is not valid " + outMms);
            return null;
        }

        // Fill the parts
        if(!fillInParts(outMms)){
            FLSUtils.w(TAG, "Unable to fill out parts for mms " + outMms.getLocalId());
            return null;
        }

        // Fill in addresses
        fillInAddrs(outMms);

        // now everything is filled in
        return outMms;
    }

    /**
     * Read all mms messages from the database and return as list
     * @return
     */
    public List<Mms> readAllFromDatabase(){

        // Build hash map containing all threads and message addresses
        SparseArray<Set<String>> addrs = MsgUtil.createThread2AddrsMap(mContext);
        List<Mms> outMmsList = new ArrayList<Mms>();

        Cursor c = null;
        try {

            // Query for all MMS. Sort so that all messages in the same threads are grouped together
            c = mContext.getContentResolver().query(
                    Mms.CONTENT_URI_MMS,
                    null, // projection
                    null, // selection
                    null,
                    Mms.Col.THREAD_ID.name() + " ASC, " +
                    Mms.Col.DATE.name() + " ASC"
                    );

            if(c == null || c.getCount() == 0){
                FLSUtils.i(TAG, "No MMS messages found in the telephony database");
                return outMmsList;
            }
            
            FLSUtils.d(TAG, "MMS messages found in the db " + c.getCount());

            // re init the list
            outMmsList = new LinkedList<Mms>();

            while(c != null && c.moveToNext()){
                try {
                    // Lets read in a mms out of the db and if it is valid assoicate it with
                    // all the addrs for the thread
                    Mms newMms = readFromDatabase(c);
                    if(newMms != null){
                        int threadId = newMms.getThreadId();
                        Set<String> conversationAddrs = addrs.get(threadId);
                        if(conversationAddrs == null || conversationAddrs.size() == 0){
                            FLSUtils.w(TAG, "No addresses for thread " +
                                    newMms.getThreadId() + ". Skipping mms " + newMms.getLocalId());
                            continue;
                        }

                        // set the addresses for the valid mms we found
                        List<String> copyAddrs = new ArrayList<String>(conversationAddrs);
                        newMms.setAddresses(copyAddrs);

                        // add a valid mms to the list we will return to user
                        outMmsList.add(newMms);
                    }
                } catch(Exception e){
                    FLSUtils.w(TAG, "exception while reading mms "  + e.getMessage());
                }
            }

            if(outMmsList.size() != c.getCount()){
                FLSUtils.w(TAG, "Not all MMS found in telephony db were successfully serialized");
            }

            FLSUtils.i(TAG, "Read " + outMmsList.size() + " valid mms from " +
                    c.getCount() + " possible MMS rows in the telephony database");

        } catch(Exception e) {
            FLSUtils.w(TAG, "Unable to get all MMS from telephony db", e);
            outMmsList = new ArrayList<Mms>();
        } finally {
            if(c != null){
                c.close();
            }
        }

        return outMmsList;
    }

    public long getAllPartsSizeKbytes(){

        Cursor c = null;
        long totalBytes = 0;

        // Read every part and add up the total size
        try {

            c = mContext.getContentResolver().query(
                    MmsPart.CONTENT_URI_ALL,
                    new String[] {
                        MmsPart.Col.LOCAL_ID.dbCol
                    },
                    null,
                    null,
                    null);

            if(c == null || c.getCount() == 0){
                FLSUtils.i(TAG, "No MMS messages parts found in the telephony database.");
                return 0;
            }
            
            while(c != null && c.moveToNext()){
                int partId = c.getInt(0);
                totalBytes += getPartSizeKbytes(partId);
            }
            
            FLSUtils.d(TAG, "For " + c.getCount() + " parts, total kbyte size is " + totalBytes);

        } catch(Exception e){
            FLSUtils.w(TAG, "Unable to get all MMS parts from telephony db", e);
            totalBytes = 0;
        } finally{
            if(c != null){
                c.close();
            }
        }

        return totalBytes;
    }

    /**
     * Serialize mms into a temp file
     * @param mms
     * @return
     */
    public File serialize(Mms mms) {

    	File outFile = createTempFile(mms);
        if(outFile == null || !outFile.exists() || !outFile.canWrite()){
            FLSUtils.w(TAG, "Unable to create temp file");
            return null;
        }

        BufferedOutputStream outputStream = null;
        try{

            // open output stream
            outputStream = new BufferedOutputStream(new FileOutputStream(outFile));

            // write the multipart entity
            if(!serializeAsEntity(mms, outputStream)){
                return null;
            }

            // all done
            return outFile;
        } catch(Exception e){
            FLSUtils.w(TAG, "Unable to serialize mms. " + mms, e);
            if(!outFile.delete()){
                FLSUtils.w(TAG, "Unable to delete temp file " + outFile);
            }
        } finally {
            MsgUtil.close(outputStream);
        }
        return null;
    }
    
    protected boolean serializeAsEntity(Mms mms, BufferedOutputStream outputStream ){
        boolean retVal = false;
        try{

            // Create the multipart message
            MultipartEntity mussedUpOddMultipart = 
            		new MultipartEntity(HttpMultipartMode.STRICT,MULTIPART_BOUNDARY,
            		Charset.defaultCharset()
            		);
            
            if(!writeJsonPart(mms, mussedUpOddMultipart)){
                throw new Exception("Unable to write MMS json part");
            }
            
            // Write each part
            List<MmsPart> parts = mms.getParts();
            for(MmsPart part: parts){
                if(!writePart(part, mussedUpOddMultipart, outputStream)){
                    throw new Exception("Aborting serialization. Unable to write out part, " + part);
                }
            }
            
            
            mussedUpOddMultipart.writeTo(outputStream);
            
            // Done
            retVal = true;

        } catch(Exception e) {
        	FLSUtils.e(TAG, "Exception serialize mms. e=["+e.getMessage()+"]");
        	e.printStackTrace();
        	
            FLSUtils.w(TAG, "Unable to serialize mms. " + mms);
            retVal = false;
        }

        return retVal;

    }    

    /**
     * Write out mms as a json part
     * @param mms
     * @param mussedUpOddMultipart
     * @return true for success
     */
    private boolean writeJsonPart(Mms mms, MultipartEntity mussedUpOddMultipart) {
        boolean retVal = false;
        JSONObject json = mms.serialize();
        if(json == null){
            FLSUtils.w(TAG, "Unable to serialize MMS into JSON" + mms);
            return retVal;
        }

        try{
        	StringBody jsonBody =  new StringBody(json.toString(),
        						 MULTIPART_MMSJSON_CTYPE, 
        						 Charset.defaultCharset());
        	// All json parts should be named the same
        	mussedUpOddMultipart.addPart(MULTIPART_MMSJSON_NAME, jsonBody);
        	retVal = true;
        } catch(Exception e){
            FLSUtils.w(TAG, "Unable to write json part ", e);
        }

        return retVal;
    }

    /**
     * Add a mms part to the multipart message
     * @param part mms part to write out
     * @param mussedUpOddMultipart multipart message to add the part to
     * @param outputStream Stream
     * @throws IOException
     * @throws FileNotFoundException
     */
    private boolean writePart(MmsPart part, MultipartEntity mussedUpOddMultipart, 
    		BufferedOutputStream outputStream) 
    				throws FileNotFoundException, IOException {
    	boolean retVal = false;
		String contentType = part.getContentType();
		String partName = part.getIdentifier();
		String fileName = part.getVals().getAsString(MmsPart.Col.FILENAME.name());
		
		if(contentType == null || TextUtils.isEmpty(partName)){
		    FLSUtils.w(TAG, "No content type or name" + part.getIdentifier());
		    return retVal;
		}
		
		// Normally will get only one
		InputStream dataIn = part.getDatabaseContentAsStream(mContext);
		String textPart = part.getContentAsText();
        try{
        	if (dataIn != null) {			    
			    InputStreamBody googleBody = new InputStreamBody(dataIn, contentType, fileName);
			    mussedUpOddMultipart.addPart(partName,googleBody);
			    
           } else if (!TextUtils.isEmpty(textPart)) {
                StringBody googleBody = new StringBody(textPart, contentType,
                        Charset.defaultCharset());
			    mussedUpOddMultipart.addPart(partName,googleBody);
            }else {
                throw new Exception("Neither data nor text set for this MMS part, " + part.getIdentifier());
            }
        	
        	retVal = true;
        } catch(Exception e){
            FLSUtils.w(TAG, "Unable to write part to stream, " + part.getIdentifier());
        }
        
    	return retVal;
    }

    /**
     * Fill in all parts for mms message we are reading from database
     * @param mms mms to read into
     * @return true on success
     */
    private boolean fillInParts(Mms mms){

        Cursor c = null;
        try{

            int actualPartNum = 0;

            // query for the parts
            Uri partUri = MmsPart.toUri(mms.getLocalId());
            c = mContext.getContentResolver().query(
                    partUri,
                    null, // projection ie read all columns
                    null,
                    null,
                    null
                    );

            // validate message and cursor
            if(!mms.isValid() || c == null){
                FLSUtils.w(TAG, "Encountered invalid MMS or cursor");
                return false;
            }

            // read in parts
            while(c.moveToNext()){
                MmsPart p = readPartFromDatabase(c);
                if(p != null){
                    actualPartNum++;
                    mms.getParts().add(p);
                }
            }

            // done
            if(actualPartNum != c.getCount()){
                FLSUtils.w(TAG, "Only filled in " + actualPartNum + " out of " +
                        c.getCount() + " encountered parts");
            } else {
                return true;
            }

        } catch(Exception e) {
            FLSUtils.w(TAG, "Unable to fill in parts for mms " + mms, e);
        }  finally{
            if(c != null){
                c.close();
            }
        }

        return false;
    }

    /**
     * Fill in all addresses for mms message we are reading from database
     * @param mms mms to read into
     * @return true on success
     */
    private boolean fillInAddrs(Mms mms){

        if(mms == null || !mms.isValid()){
            FLSUtils.w(TAG, "Encountered invalid MMS");
            return false;
        }

        Cursor c = null;
        try{

            // query for the addrs
            Uri addrUri = Mms.getSingleMsgAddress(mms.getLocalId());
            c = mContext.getContentResolver().query(
                    addrUri,
                    new String[] {
                        "address",
                        "type",
                        "charset"
                    },
                    null,
                    null,
                    null
                    );

            if(c == null){
                FLSUtils.w(TAG, "Encountered invalid cursor");
                return false;
            }

            List<MmsAddr> parsedAddrs = new ArrayList<MmsAddr>();

            // Save each address
            while(c.moveToNext() && (c != null) && !c.isClosed()){
                MmsAddr addr = new MmsAddr(
                        c.getString(0),
                        c.getInt(1),
                        c.getInt(2)
                        );
                parsedAddrs.add(addr);
            }

            // record parsed addrs
            mms.setAddrs(parsedAddrs);

            // done
            if(parsedAddrs.size() != c.getCount()){
                FLSUtils.w(TAG, "Only filled in " + parsedAddrs.size() +
                        " out of " + c.getCount() + " encountered addrs");
            } else {
                return true;
            }

        } catch(Exception e){
            FLSUtils.w(TAG, "Unable to fill in addrs for mms " + mms, e);
        } finally{
            if(c != null){
                c.close();
            }
        }

        return false;
    }


    private MmsPart readPartFromDatabase(Cursor c){

        // validate cursor
        if(c == null || c.isClosed()){
            return null;
        }

        // Fill out the mms part itself
        MmsPart outPart = new MmsPart();
        ContentValues v = outPart.getVals();
        MmsPart.Col[] cols = MmsPart.Col.values();
        for(MmsPart.Col col : cols){
            putVal(c, v, col.dbCol, col.name(), col.type);
        }

        // Check that we have what we need
        if(!outPart.isValid()){
            FLSUtils.w(TAG, "MMS part is not valid " + outPart);
            return null;
        }

        return outPart;
    }

    /**
     * Put value from cursor to a val
     * @param fromCur cusor to read val from
     * @param toVal val record to put val into
     * @param dbCol column in the cursor we are getting this value from
     * @param valKey the key we are using inside the ContentValues. May differ from dbCol
     *               from value name such that we avoid using database column names inside the app
     * @param dbColType database column types (ie the type of the val we are putting
     * @return true on success
     */
    private boolean putVal(Cursor fromCur, ContentValues toVal,
            String dbCol, String valKey, Class<?> dbColType){

        boolean retVal = false;

        try{
            int colIndex = fromCur.getColumnIndex(dbCol);
            if(colIndex == -1 || fromCur.isNull(colIndex)){
                return retVal;
            }

            if(dbColType.equals(Integer.class)){
                toVal.put(valKey, fromCur.getInt(colIndex));
            } else if (dbColType.equals(String.class)){
                toVal.put(valKey, fromCur.getString(colIndex));
            } else{
                FLSUtils.w(TAG, "Encountered an unsupported database column type, " + dbColType);
                return retVal;
            }
            retVal = true;
        } catch(Exception e){
            FLSUtils.w(TAG, "Unable to put val for column, " + dbCol);
        }

        return retVal;
    }

    /**
     * Create a temp file in the cache dir for the serialized mms
     * @param mms
     * @return the temp file, or null if it could not be created
     */
    private File createTempFile(Mms mms){

        // Create the file
        File outputFile = null;
        try{
            Integer id = mms.getLocalId();
            if(id == null){
                FLSUtils.w(TAG, "Unable to get required id of the MMS, " + mms);
                return null;
            }

            // create temporary file and close it
            outputFile = File.createTempFile(
                    "mms" + id,
                    null,
                    mContext.getCacheDir()
                    );

        } catch (IOException e) {
        }

        return outputFile;
    }

    /**
     * Open a part from the telephony database and attempt to read all of it's
     * contents in order to guess it's size in bytes
     * @param mmsPartId
     * @return
     */
    private long getPartSizeKbytes(int mmsPartId){
    	
        Uri partUri = ContentUris.withAppendedId(MmsPart.CONTENT_URI_ALL, mmsPartId);
        InputStream input = null;
        long bytes = 0;
        try {
            byte[] buf = new byte[5*1000];
            input = new BufferedInputStream(mContext.getContentResolver().openInputStream(partUri));
            long bytesRead = input.read(buf);
            while(bytesRead > 0 ){
                bytes += bytesRead;
                bytesRead = input.read(buf);
            }
            
            FLSUtils.d(TAG, "Got total bytes " + bytes + ", for part "+ mmsPartId);
        } catch(Exception e){
            bytes = 0;
        } finally{
            if(input != null){
                try {
                    input.close();
                } catch (Exception _ex) {}
            }
        }
        
        // We write by kbytes
        return bytes/1024;
    }
}
