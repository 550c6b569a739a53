/*
 * Background loop that waits five minutes, then asks its WordFilter to reload words; an interrupt
 * during the wait ends the thread.
 */
package net.lanralor.platform.wordfilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WordsManageThread extends Thread{
	
	public static final Logger logger = LoggerFactory.getLogger(WordsManageThread.class);
	
	/**
	 * In milliseconds, as passed to Thread.sleep.
	 */
	public final static long SYNC_INTERVAL_TIME = 300000;
	private WordFilter filter = null;
	public WordsManageThread(WordFilter filter)
	{
		this.filter = filter;
	}
	
	@Override
	public void run()
	{
		while(true){
			try{
				sleep(SYNC_INTERVAL_TIME);
			}catch (InterruptedException e) {
				logger.error("Sleep Error", e);
				return;
			}
			
			filter.UpdateWordsFromServer();
		}
	}
}
