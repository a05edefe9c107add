/*
 * Describes one chart by airport ident, state, document file name and page count, and finds its
 * image either as unpacked files in directory or inside the state pack file stateFpk. show()
 * checks that the image exists, then displays it, while getInputStream() and getUri() hand out the
 * bytes or a content URI, reading from the pack when no unpacked file is present. download()
 * fetches every page through Plates, and highlightRunway() looks up the runway named in an
 * approach chart's name. The object can be passed between Android components as a Parcelable.
 */
package com.eldatia.core;

import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.core.content.FileProvider;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.syvarel.filepack.FilePack;

public class Plate implements Parcelable {

	String ident;
	String state;
	String document;
	String type;
	String name;
	File directory;
	File stateFpk;

	String urlSubdir="";
	String grName="";
	ImageViewer.Runway plateRunway=null;

	boolean grFlag=false;
	int maxPage = 0;

	enum how { PNG, ZIP }

	public Plate() {
	}

	public Plate(File file) {
		stateFpk=file;
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them. urlSubdir, grName, grFlag and
	 * plateRunway are not in the parcel and come back with their defaults.
	 */
	public Plate(Parcel p) {
		ident = p.readString();
		state = p.readString();
		document = p.readString();
		type = p.readString();
		name = p.readString();
		directory = new File(p.readString());
		stateFpk = new File(p.readString());
		maxPage = p.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel p, int flags) {
		p.writeString(ident);
		p.writeString(state);
		p.writeString(document);
		p.writeString(type);
		p.writeString(name);
		// directory and stateFpk must be non-null here, since toString() is called on them.
		p.writeString(directory.toString());
		p.writeString(stateFpk.toString());
		p.writeInt(maxPage);
	}

	public static final Parcelable.Creator<Plate> CREATOR = new Parcelable.Creator<Plate>() {
		@Override
		public Plate createFromParcel(Parcel p) {
			return new Plate(p);
		}

		@Override
		public Plate[] newArray(int size) {
			return new Plate[size];
		}
    };

    /**
     * Compares only document names, so p and both document fields must be non-null.
     */
    public boolean equals(Plate p) {
    	return p.document.equals(document);
    }


	/**
	 * A pack file takes priority over unpacked pages. Otherwise a single-page plate needs
	 * directory/document, and a multipage plate needs every page from 1 to maxPage. Returns null
	 * when nothing usable is found.
	 */
	private how find() {
	  how fileFormat = null;

	  // Check if pack exists
	  if(stateFpk.exists()) {
		fileFormat = how.ZIP;

	  // Unpacked pages
	  } else {

		// Single page plates
		if(maxPage<=1) {

			// PNG
			if((new File(directory, document)).exists())
			  fileFormat = how.PNG;

		// Multipage plates
		} else {

			// Check all pages
			fileFormat = how.PNG;
			// There is no break, so one missing page leaves the result null. For example, maxPage
			// 3 with page 2 absent gives null.
			for(int i=1; i<=maxPage; i++) {
				if(!(new File(directory, multipageFilename(i))).exists())
					fileFormat = null;
			}
		}
	  }

	  return(fileFormat);
	}

	public boolean exists() {
		return(find() != null);
	}

	public void show(BaseActivity activity) {

		if(activity == null) return;

		// Exists?
		if(exists()) {

		  // Show
		  activity.addToHistory(this);
		  activity.showPlate(this);

		  // The cast is made only after isFullActivity() is true.
		  if(activity.isFullActivity())
		    highlightRunway((EldaTiaActivity)activity);

		// Plate not found
		} else {
		  activity.post(new ErrorDialog(activity,"Error","No image found for "+name));
		}
	}

	File getDownloadPath() {
		return new File(directory, document);
	}

	public InputStream getInputStream(BaseActivity activity) {
		return getInputStream(activity, -1);
	}
	/**
	 * Inserts the page number before the last extension, so "abc.png" with page 2 becomes
	 * "abc-2.png". document must contain a dot, or substring(0, -1) throws.
	 */
	private String multipageFilename(int page) {
		return(String.format(
		  "%s-%d.%s",
		  document.substring(0, document.lastIndexOf('.')),
		  page,
		  document.substring(document.lastIndexOf('.') + 1)
		));
	}
	/**
	 * page -1 means the whole document and any other value means that page. An existing unpacked
	 * file is shared directly. Otherwise the entry is pulled out of the pack into a temporary
	 * file. Returns null after posting an error dialog, or when the entry is missing or empty.
	 */
	public Uri getUri(BaseActivity activity, int page) {
		String filename = null;
		if(page == -1) {
			filename = document;
		} else {
			filename = multipageFilename(page);
		}
		File plate = new File(directory, filename);
		if(!plate.exists()) {

			// Open fpk
			FileChannel channel = null;
			FilePack pack;
			try {
				channel = new FileInputStream(stateFpk).getChannel();
				pack = new FilePack(channel);
			} catch(Exception e) {
				try{channel.close();}catch(Exception ex){}
				if(plate.exists()) plate.delete();
				activity.post(new ErrorDialog(activity,"Error","Cannot load "+filename+" from "+stateFpk, e));
				return(null);
			}

			// Locate file in fpk
			int fileSize = -1;
			try {
				fileSize = pack.getFile(filename);
			} catch(Exception e) {
				try{channel.close();}catch(Exception ex){}
				if(plate.exists()) plate.delete();
				activity.post(new ErrorDialog(activity,"Error","Cannot load "+filename+" from "+stateFpk, e));
				return(null);
			}

			// A size of zero or less is treated as not present. The channel is closed and no URI
			// is returned.
			if(fileSize > 0) {
				ByteBuffer bytes = ByteBuffer.allocate(fileSize);
				try {
					channel.read(bytes);
				} catch (IOException e) {
					if(plate.exists()) plate.delete();
					activity.post(new ErrorDialog(activity,"Error","Cannot load "+filename+" from "+stateFpk, e));
					return(null);
				} finally {
					try{channel.close();}catch(Exception ex){}
				}
				ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes.array());

				// Every extracted entry is written to the same print.png, so each call overwrites
				// the previous extraction.
				plate = new File(directory, "print.png");
				FileOutputStream outputStream;
				try {
					outputStream = new FileOutputStream(plate);
					byte buffer[] = new byte[1024];
					int n=inputStream.read(buffer);
					while(n!=-1) {
						outputStream.write(buffer, 0, n);
						n=inputStream.read(buffer);
					}
					outputStream.close();
					inputStream.close();
				} catch (Exception e) {
					if(plate.exists()) plate.delete();
					activity.post(new ErrorDialog(activity,"Error","Cannot load "+filename+" from "+stateFpk, e));
					return(null);
				}

			} else {
				try{channel.close();}catch(Exception ex){}
				plate = null;
			}
		}

		if(plate != null) {
			return(FileProvider.getUriForFile(activity, BaseActivity.FILE_PROVIDER_AUTHORITY, plate));
		}

		return(null);
	}

	/**
	 * Uses the same page rule as getUri(). An unpacked file is streamed from disk. A packed entry
	 * is read whole into memory and the channel is closed before the stream is returned.
	 */
	public InputStream getInputStream(BaseActivity activity, int page) {
		String filename = null;
		if(page == -1) {
			filename = document;
		} else {
			filename = multipageFilename(page);
		}
		File plate = new File(directory, filename);
		if(plate.exists()) {
			try {
				return new FileInputStream(plate);
			} catch (FileNotFoundException e) {
				activity.post(new ErrorDialog(activity,"Error","Cannot open "+plate, e));
				return(null);
			}
		}

        // Open fpk
        FileChannel channel = null;
        FilePack pack;
        try {
 			channel = new FileInputStream(stateFpk).getChannel();
 			pack = new FilePack(channel);
 		} catch(Exception e) {
 			try{channel.close();}catch(Exception ex){}
 			activity.post(new ErrorDialog(activity,"Error","Error opening pack "+stateFpk, e));
 			return(null);
 		}

        // Locate file in fpk
        int fileSize = -1;
        try {
  			fileSize = pack.getFile(filename);
  		} catch(Exception e) {
  			try{channel.close();}catch(Exception ex){}
  			activity.post(new ErrorDialog(activity,"Error",String.format("Exception finding %s in %s", filename, stateFpk)));
  			return(null);
  			
  		}

        // Only a negative size means not found. A zero-size entry gives an empty stream.
        if(fileSize < 0) {
  			try{channel.close();}catch(Exception ex){}
  			activity.post(new ErrorDialog(activity,"Error",String.format("Cannot find %s in %s", filename, stateFpk)));
  			return(null);
        }

        ByteBuffer bytes = ByteBuffer.allocate(fileSize);
        try {
			channel.read(bytes);
		} catch (IOException e) {
			activity.post(new ErrorDialog(activity,"Error",String.format("Cannot load %s from %s", filename, stateFpk), e));
			return(null);
		} finally {
			try{channel.close();}catch(Exception ex){}
		}

        return(new ByteArrayInputStream(bytes.array()));
	}

	/**
	 * Single-page plates download document under urlSubdir. Multipage plates download each page
	 * file. The result is true only if every download succeeded.
	 */
	public boolean download(SimpleProgressDialog progressDialog, PathManager pathmgr, boolean overwrite) {
		boolean success;

		// Single page plates
    if(maxPage<=1) {
      progressDialog.update("Downloading "+name, 0, 0);
      success = Plates.downloadPlate(progressDialog,pathmgr,urlSubdir+document,overwrite);
    } else {

      // Download all pages
      success = true;
      for(int i=1; i<=maxPage; i++) {
        String filename = multipageFilename(i);
        progressDialog.update("Downloading "+name+" ("+i+"/"+maxPage+")", 0, 0);
        // &= keeps the loop going after a failure, so every page is still tried.
        success &= Plates.downloadPlate(progressDialog,pathmgr,urlSubdir+filename,overwrite);
      }
    }

		return(success);
	}

	public void highlightRunway(EldaTiaActivity activity) {
		// Runs the lookup only for IAP charts, and only while no runway is cached. The cached
		// plateRunway is reused on later calls.
		if(plateRunway == null && type.equals("IAP")) {
			// Locate runway identifier in name
			Matcher m = Pattern.compile("RWY ([0-9]{2}[RCL]?)").matcher(name);
			if(m.find()) {

				// Lookup runway in database
				Cursor cursor = activity.db.query("airports", ImageViewer.rwyFields,
						  "icao = ? and ident like ?",
						  new String[]{String.valueOf(ident), "%-"+m.group(1)},
						  null, null, "ident, runway", null);
				// Only the first row, ordered by ident and runway, is used. If no row matches,
				// plateRunway stays null and is still passed to activity.highlightRunway.
				if(cursor.moveToFirst()) plateRunway = ImageViewer.getRunway(cursor);
				cursor.close();
			}
		}

		// Highlight runway
		activity.highlightRunway(plateRunway);
	}

	@Override
	public String toString() { return document; }

}
