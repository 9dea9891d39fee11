import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Handles RMS operations: storing and getting RSS feeds
 * from RMS.
 */
public class RMSHandler{
	private  RSSReaderMIDlet midlet;
	private static String RSS_FEEDS_RECORD_STORE="RSSFeeds";
	private static String RSS_ITEMS_RECORD_STORE="RSSItems";
	
	
	/**
	 * 查詢所有的feed,並將查詢結果存入哈希表,加快查詢速度
	 * @return 返回一個哈希表,以title為key,rmsindex為value
	 */	
	public static Hashtable getFeedsLookupTable()
	{
		try{
			RecordStore feedrs=RecordStore.openRecordStore(RSS_FEEDS_RECORD_STORE,true);
			// An empty store, like any error, gives null rather than an empty table, so callers
			// must check for null.
			if(feedrs.getNumRecords()==0){
				feedrs.closeRecordStore();
				return null;
			}
			// 遍歷的方式
			RecordEnumeration re=feedrs.enumerateRecords(null, null, false);
			Hashtable feedtable=new Hashtable(feedrs.getNumRecords());
			
			int recordid=0;
			while(re.hasNextElement()){
				recordid=re.nextRecordId();
				ByteArrayInputStream bin=new ByteArrayInputStream(feedrs.getRecord(recordid));
				DataInputStream din=new DataInputStream(bin);
				// Only the first field is read, which relies on RSSFeed.getBytes writing the title
				// first.
				feedtable.put(din.readUTF(),new Integer(recordid));//title,rmsid-->hashtable
				bin.close();
				din.close();
			}
			re.destroy();
			feedrs.closeRecordStore();
			return feedtable;
		}catch(Exception e){
			System.out.println("查詢RMS發生錯誤");
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * 
	 * @param rmsid
	 * @return RSSfeed
	 */
	public static RSSFeed loadFeed(int rmsid){
		try{
			byte[] record=null;
			int reclen=-1;
			RecordStore feedrs=RecordStore.openRecordStore(RSS_FEEDS_RECORD_STORE,true);
			//最小允許100字節記錄
			record=new byte[Math.max(RSSReaderMIDlet.ITEM_BYTE_ARRAY_LEN,feedrs.getRecordSize(rmsid)+1)];
			reclen=feedrs.getRecord(rmsid, record, 0);
			feedrs.closeRecordStore();
			// parseFeed stores rmsid on the result, so saving it again overwrites this record
			// instead of adding a new one.
			RSSFeed feed=RSSFeed.parseFeed(record,reclen,rmsid);
			if(feed!=null){
			return feed;
			}
		}catch(Exception e){
			// Any failure, including an unknown id, gives null.
			return null;
		}
		return null;
	}
	
	
	
	/**
	 * Stores the passed RSS feed to RMS.
	 *
	 * @param feed RSSFeed to be saved.
	 * @return the RMS index of the stored feed, -1 if not successful.
	 */
	public static int saveFeed(RSSFeed feed)
	{
		ByteArrayOutputStream bout=null;
		DataOutputStream dout=null;
		try{
			if(feed==null)
				return -1;
			bout=new ByteArrayOutputStream();
			dout=new DataOutputStream(bout);
			RecordStore feedrs=RecordStore.openRecordStore(RSS_FEEDS_RECORD_STORE,true);
			byte[] data=feed.getBytes(bout,dout);
			// An rmsid of -1 marks a feed that has never been stored. addRecord assigns the id and
			// sets it on the feed, so the next save goes through setRecord.
			if(feed.getRMSid()==-1)//still not stored
				feed.setRMSid(feedrs.addRecord(data,0,data.length));
			else
				feedrs.setRecord(feed.getRMSid(), data, 0, data.length);
			feedrs.closeRecordStore();
			return feed.getRMSid();
		}catch(Exception e){
			return -1;
		}finally{
			try{
				if(dout!=null && bout!=null){
					dout.close();
					bout.close();
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	/**
	 * 增加新聞源之前的資料庫資料獲取
	 * 返回所使用的空間
	 * @return rmsinfo
	 */
	public static String getRMSInfo(){
		int usedspace=0;
		String rmsinfo="";
		try{
			RecordStore feedrs=RecordStore.openRecordStore(RSS_FEEDS_RECORD_STORE,true);
			usedspace+=feedrs.getSize();
			
			
			rmsinfo="資料庫"+"\n"+"  新聞項目: "
					+feedrs.getNumRecords()+" 項"+"\n  "; 
			// Integer division truncates, so 1500 bytes shows as 1kb.
			rmsinfo+="剩餘空間: "+(feedrs.getSizeAvailable()/1024)+"kb";
			rmsinfo+="\n記憶體"+"\n  使用量: "+((Runtime.getRuntime().totalMemory()-
					Runtime.getRuntime().freeMemory())/1024)+"kb"+
					"\n  剩餘空間: "+(Runtime.getRuntime().freeMemory()/1024)+"kb";	

			feedrs.closeRecordStore();
			
			
			return rmsinfo;
		}catch(RecordStoreNotFoundException re){
			return "使用量: 0b"+"\n";
		}catch(Exception e){
			return "使用量: 0b"+"\n";
		}
	}
	
	
	
	/**
	 * Deletes the given feed from memory.
	 *
	 * @param feed the feed to be deleted
	 * @return true on succesfull delete, else false.
	 */
	public static boolean deleteFeed(RSSFeed feed){
		try{
			if(feed==null || feed.getRMSid()<0)
				return false;
			// Opening with create set to false means a missing store throws and gives false
			// instead of creating an empty store.
			RecordStore rs=RecordStore.openRecordStore(RSS_FEEDS_RECORD_STORE, false);
			rs.deleteRecord(feed.getRMSid());
			rs.closeRecordStore();
			return true;
		}catch(Exception e){
			return false;
		}
	}
	
	/**
	 * Deletes all the information and preferences of the application.
	 *
	 * @return a message with the number of items deleted
	 */
	public static String deleteAll(){
		return "已刪除 "+deleteRecordStore(RSS_FEEDS_RECORD_STORE)+" 個已訂閱的新聞 ";
	}
	/**
	 * Removes the given record store.
	 *
	 * @param rstore record store name to be removed
	 * @return total number of items deleted
	 */
	public static int deleteRecordStore(String rstore){
		int items=0;
		try{
			RecordStore rs=RecordStore.openRecordStore(rstore, false);
			// The count is taken before deletion. A missing store returns 0.
			items=rs.getNumRecords();
			rs.closeRecordStore();
			RecordStore.deleteRecordStore(rstore);
			return items;
		}catch(Exception e){}
		return items;
	}
}
