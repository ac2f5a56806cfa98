/*
 * Loads and shows one rewarded ad through the Google Mobile Ads SDK and reports its state to the
 * renderer as negative codes through DGRenderer.BackFromJava. Init starts the first load, and
 * IsReady and Show either use the ad being held or request another. m_Loading and m_RewardAd are
 * shared with the three callback classes, which update them as the ad loads, shows, fails or is
 * dismissed.
 */
package com.welvitor.franticracefree;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

public class RewardAd {

   	private ActivityPlay m_MainActivity = null;
	/**
	 * Stays true from a request until a load fails or an ad is shown, so no second load starts
	 * while one is pending or held.
	 */
	private boolean m_Loading = false;	
	private RewardedAd m_RewardAd = null; 	
	final DGRewardAdLoadCallBack m_LoadCallBack = new DGRewardAdLoadCallBack();	
	final DGRewardAdCallBack 	m_CallBack = new DGRewardAdCallBack();
	final DGEarnedRewardAdCallBack m_EarnedCallBack = new DGEarnedRewardAdCallBack();

	public void Init(ActivityPlay mainactivity)
	{
		m_MainActivity = mainactivity;
		RequestNewReward();
	}

	public void Start()
	{	   		
	}

	public void Stop()
	{	}

	public void Pause()
	{	}


	public void Resume()
	{	}

	public void Destroy()
	{	}
	
	public void RequestNewReward()
	{
		if(m_Loading == true)
			return;
		m_Loading = true;
		
		try {				
			RewardedAd.load(m_MainActivity, "0",
					new AdRequest.Builder().build(), m_LoadCallBack);
		}
		catch (Throwable t) {}		
	}

	/**
	 * Readiness is reported only through the renderer; with no ad held, the answer arrives later
	 * from the load callback.
	 */
	public void IsReady()
	{
		if(m_RewardAd != null)
		{						
			// -100001: reward ad ready
			DGRenderer.BackFromJava(-100001); 
			return;
		}	
		RequestNewReward();	
	}

	public void Show()
	{
		if(m_RewardAd != null) 
		{
			try {
				// Set before show so that show, dismiss and failure events reach
				// DGRewardAdCallBack.
				m_RewardAd.setFullScreenContentCallback(m_CallBack);
				m_RewardAd.show(m_MainActivity, m_EarnedCallBack);
				DGRenderer.PauseRender();
			}
			catch (Throwable t) {}				
			return;
		}
		RequestNewReward();
	}
	
	public void Hide()
	{		
	}
	
	public class DGRewardAdLoadCallBack extends RewardedAdLoadCallback {
	    
		@Override
	    public void onAdLoaded(RewardedAd ad) {	
	    	m_RewardAd = ad;
			// -100001: reward ad ready
			DGRenderer.BackFromJava(-100001);  	        
	    }
	    
	    @Override
	    public void onAdFailedToLoad(LoadAdError ad) {
	    	m_Loading = false;
	    	m_RewardAd = null;
			// -100003: reward ad failed to load
			DGRenderer.BackFromJava(-100003); 	    
	    }
	}		
	
	public class DGRewardAdCallBack extends FullScreenContentCallback{   	
		  
	    @Override
	    public void onAdShowedFullScreenContent() {	    	
	    	m_Loading = false;
	    	// A shown ad cannot be shown again, so it is dropped and a new load is needed.
	    	m_RewardAd = null;
	    	DGRenderer.PauseRender();
	    }
	    
	    @Override
	    public void onAdDismissedFullScreenContent() {
	    	m_Loading = false;
	        DGRenderer.ResumeRender();
	        // No ad is held and m_Loading is clear here, so this starts loading the next ad.
	        IsReady();
	    }
	    
	    @Override
	    public void onAdFailedToShowFullScreenContent(AdError adError) {	    	
	    	m_Loading = false;
	        DGRenderer.ResumeRender();
	    }
	}	
	
	public class DGEarnedRewardAdCallBack implements  OnUserEarnedRewardListener{
	   	  
	    @Override
	    public void onUserEarnedReward(RewardItem reward) {	    
	    	m_Loading = false;
	    	// -100002: reward earned
	    	DGRenderer.BackFromJava(-100002);   	    	    	
	    }		
	}
}
