/*
 * Presents a two-entry menu for subscribing to feeds: the user either types a title and URL into a
 * form or ticks entries in a multi-select list read from a bundled resource. A single
 * commandAction serves all three screens and tells them apart only through screenstate. Back
 * returns to the main menu or to this menu, OK on this menu opens a sub-screen, and the add
 * command saves new RSSFeed records through RMSHandler, skipping titles already stored. An alert
 * then reports the result before returning here. The form and the list are built lazily once and
 * reused on later visits.
 */
import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

public class Query extends List implements CommandListener{
	private RSSReaderMIDlet midlet;
	private int screenstate;
	/**
	 * These instance constants are compared with screenstate; the Displayable argument of
	 * commandAction is never checked, so screenstate must be updated whenever another screen is
	 * shown.
	 */
	private int ADD_FEED_SCREEN=0; 
	private int ADD_URL_SCREEN=1;
	private int BROWSE_FEEDS_SCREEN=2;
	private TextField feed_title;
	private TextField feed_url;
	private List feedlist;
	private Form addurlform;
	private Command addcommand;
	/**
	 * Maps each title read from the resource to its URL; it is filled only by getBrowseFeedsList.
	 */
	private Hashtable feedtable;

	
	public Query(RSSReaderMIDlet newmidlet){
		super("增加訂閱",List.IMPLICIT);
		midlet=newmidlet;
		addcommand=new Command("增加", Command.OK, 1);
		addCommand(midlet.backcommand);
		addCommand(midlet.okcommand);
		setCommandListener(this);
		
		screenstate=ADD_FEED_SCREEN;
		append("增加URL",null);
		append("從清單中選取",null);
	}
	
	/**
	 * handle the MIDlet commands.
	 */
	public void commandAction(Command c,Displayable d){
		if(c==midlet.backcommand){
			if(screenstate==ADD_FEED_SCREEN)//主頁
				midlet.display.setCurrent(midlet.getMainMenuList());
			else{//返回加入info的List
				screenstate=ADD_FEED_SCREEN;
				midlet.display.setCurrent(this);
			}
		}else if(c==midlet.okcommand){
			if(screenstate==ADD_FEED_SCREEN){
				// The choice is matched by its label text, so changing the labels appended in the
				// constructor requires changing these comparisons too.
				String tmpchoice=this.getString(this.getSelectedIndex());
				if(tmpchoice.equals("增加URL")){
					screenstate=ADD_URL_SCREEN;
					midlet.display.setCurrent(getAddUrlForm());
				}else if(tmpchoice.equals("從清單中選取")){
					screenstate=BROWSE_FEEDS_SCREEN;
					midlet.display.setCurrent(getBrowseFeedsList());
				}
			}
		}else if(c==addcommand){
			// addedfeeds doubles as a result code: -1 for a duplicate typed title, 0 when nothing
			// was saved, otherwise the count. Ticking three entries, one already stored, gives 2.
			int addedfeeds=0;//已增加的feed數目
			// Reread from the record store on each add so titles saved earlier are detected; it is
			// null when the store is empty or unreadable, hence the null checks.
			midlet.feedstable=RMSHandler.getFeedsLookupTable();
			if(screenstate==ADD_URL_SCREEN){
				String newTitle=feed_title.getString().toString();
				if(midlet.feedstable!=null && midlet.feedstable.get(newTitle)!=null)
					addedfeeds=-1;
				else{
					String newurl=feed_url.getString().toString();
					RSSFeed newfeed=new RSSFeed();
					newfeed.setTitle(newTitle);
					newfeed.setUrl(newurl);
					RMSHandler.saveFeed(newfeed);
					addedfeeds++;
					feed_title.setString("");
					feed_url.setString("http://");
				}
				
			}else if(screenstate==BROWSE_FEEDS_SCREEN){
				midlet.feedstable=RMSHandler.getFeedsLookupTable();
				int feeds=feedlist.size();
				for(int i=0;i<feeds;i++)
					if(feedlist.isSelected(i)){
						// Clearing the tick means the list starts empty on the next visit.
						feedlist.setSelectedIndex(i, false);
						// Duplicate titles are skipped without counting, so if every ticked entry
						// is already stored, addedfeeds stays 0 and the error alert is shown.
						if(midlet.feedstable!=null &&
								midlet.feedstable.get(feedlist.getString(i))!=null)
							continue;
						RSSFeed newfeed=new RSSFeed();
						newfeed.setTitle(feedlist.getString(i));
						newfeed.setUrl((String)feedtable.get(feedlist.getString(i)));
						RMSHandler.saveFeed(newfeed);
						addedfeeds++;
					}
			}
			Alert addalert;
			if(addedfeeds>0)
				addalert=new Alert("新增成功","已增加"+addedfeeds+"項新聞",null,AlertType.INFO);
			else if(addedfeeds==-1)
				addalert=new Alert("新增失敗","已有相同的標題名稱存在",null,AlertType.ERROR);
			else
				addalert=new Alert("新增失敗","新增錯誤",null,AlertType.ERROR);
			// The alert stays until dismissed, then this menu becomes current.
			addalert.setTimeout(Alert.FOREVER);
			// Resetting before returning here makes a later back go to the main menu.
			screenstate=ADD_FEED_SCREEN;
			midlet.display.setCurrent(addalert, this);
		}
	}
	
	/**
	 * send to the <code>Form</code> used to add URL info.
	 * @return <code>addurlform</code>
	 */
	private Form getAddUrlForm(){
		// Created once, so the text fields keep their contents between visits.
		if(addurlform==null){
			feed_title=new TextField("標題:","",64,TextField.ANY);
			feed_url=new TextField("URL:","http://",256,TextField.URL);
			
			addurlform=new Form("增加URL");
			addurlform.addCommand(midlet.backcommand);
			addurlform.addCommand(addcommand);
			addurlform.setCommandListener(this);
			addurlform.append(feed_title);
			addurlform.append(feed_url);
		}
		
		return addurlform;
	}
	
	

	/**
	 * 將衆多新聞選項展開呈現給用戶
	 * @return <code>feedlist</code> 一個多選的<code>List</code>
	 */
	private List getBrowseFeedsList(){
		// Cached, so the resource is read only on the first visit.
		if(feedlist!=null)
			return feedlist;
		
		feedlist=new List("RSS新聞列表",List.MULTIPLE);
		feedlist.addCommand(midlet.backcommand);
		feedlist.setCommandListener(this);
		try{
			// The resource holds alternating UTF-8 title and URL strings and ends at an empty
			// title.
			DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream("/text/feeds.datastream"));
			
			
			String title = dis.readUTF();
			feedtable=new Hashtable();
			while(!title.equals("")){
				//以標題為key,將url作為value構建一個散列表
				//以便後面在查詢&獲取url時更簡單直接
				feedtable.put(title, dis.readUTF());
				feedlist.append(title,null);
				title=dis.readUTF();
			}
			dis.close();
			// The add command is attached only after the whole resource reads without error;
			// otherwise the list shows an error entry and offers only back.
			feedlist.addCommand(addcommand);
		}catch(Exception e){
			e.printStackTrace();
			feedlist.append("Feed file error",null);
		}
		
		return feedlist;
	}
	
}
