/*
 * Holds one subscribed feed and converts it to and from the byte layout that RMSHandler stores as
 * a record. getBytes writes the fields in a fixed order and parseFeed reads them back in that same
 * order, so the two must change together. rmsid is not part of the bytes: it stays -1 until the
 * feed is saved, and parseFeed takes it from the caller.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class RSSFeed{
	/**
	 * Default for minsbetweenupdates on a newly constructed feed.
	 */
	protected final int STANDARD_UPDATE=60;
	private String title;
	private String description;
	private String url;
	private String lastbuilddate;
	private int minsbetweenupdates;
	private long lastupdatetime;
	private long lastfeedlen;
	/**
	 * -1 means not yet stored; RMSHandler.saveFeed adds a new record for -1 and overwrites the
	 * record with this id otherwise.
	 */
	private int rmsid;
	private String serverlastmodified;
	private String serveretag;
	
	
	

	
	public RSSFeed(){
		//Constructs an RSSFeed with title "".
		title="";
		description="";
		url="";
		lastbuilddate="";
		lastupdatetime=0;
    lastfeedlen=0;
		minsbetweenupdates=STANDARD_UPDATE;
		rmsid=-1;
		serverlastmodified="";
		serveretag="";
	}
	
	public byte[] getBytes(ByteArrayOutputStream bout,DataOutputStream dout){
		try{
			// Callers pass in the stream pair, so reset discards bytes from any earlier call;
			// without it the output would be appended to old data.
			bout.reset();
			dout.writeUTF(title);
			dout.writeUTF(description);
			dout.writeUTF(url);
			dout.writeUTF(lastbuilddate);
			dout.writeLong(lastupdatetime);
			dout.writeLong(lastfeedlen);
			// Field order: four strings, two longs, one int, two strings; parseFeed depends on
			// exactly this order.
			dout.writeInt(minsbetweenupdates);
			dout.writeUTF(serverlastmodified);
			dout.writeUTF(serveretag);
			dout.flush();
			return bout.toByteArray();
		}catch(Exception e){	
			// Returning null makes saveFeed fail on data.length and report -1.
			return null;
		}
	}
	
	public static RSSFeed parseFeed(byte[] data,int datalen,int id){
		if(data==null){
			return null;
		}
		try{
			RSSFeed feed=new RSSFeed();
			// Reading is bounded by datalen because loadFeed's buffer can be larger than the
			// stored record.
			ByteArrayInputStream bin=new ByteArrayInputStream(data,0,datalen);
			DataInputStream din=new DataInputStream(bin);
			feed.setTitle(din.readUTF());
			feed.setDescription(din.readUTF());
			feed.setUrl(din.readUTF());
			feed.setLastBuildDate(din.readUTF());
			feed.setLastUpdateTime(din.readLong());
			feed.setLastFeedLen(din.readLong());
			feed.setMinsBetweenUpdates(din.readInt());
			feed.setServerLastModified(din.readUTF());
			feed.setServerETag(din.readUTF());
			feed.setRMSid(id);
			din.close();
			bin.close();
			return feed;
		}catch(Exception e){
			// A truncated or malformed record yields null instead of a partial feed.
			return null;
		}
	}
	
	public void setTitle(String newtitle){
		title=newtitle;
	}
	public void setDescription(String newdesc){
		description=newdesc;
	}
	public void setUrl(String newurl){
		url=newurl;
	}
	public void setLastBuildDate(String newlbd){
		lastbuilddate=newlbd;
	}
	public void setLastUpdateTime(long newlut){
		lastupdatetime=newlut;
	}
	public void setMinsBetweenUpdates(int newmbu){
		minsbetweenupdates=newmbu;
	}
	public void setRMSid(int newid){
		rmsid=newid;
	}
	public void setLastFeedLen(long newlfl){
		lastfeedlen=newlfl;
	}
	public void setServerLastModified(String newlm){
		// A null argument is ignored and the old value is kept, so getBytes never passes null to
		// writeUTF for these two fields.
		if(newlm!=null) serverlastmodified=newlm;	
	}
	public void setServerETag(String newetag){
		if(newetag!=null) serveretag=newetag;
	}
	

	public String getTitle(){
		return title;
	}
	public String getDescription(){
		return description;
	}
	public String getUrl(){
		return url;
	}
	public int getMinsBetweenUpdates(){
		return minsbetweenupdates;
	}
	public String getLastBuildDate(){
		return lastbuilddate;
	}
	public long getLastUpdateTime(){
		return lastupdatetime;
	}
	public long getLastFeedLen(){
		return lastfeedlen;
	}
	public String getServerLastModified(){
		return serverlastmodified;
	}
	public String getServerETag(){
		return serveretag;
	}
	public int getRMSid(){
		return rmsid;
	}
}
