/*
 * Runs when track info can't be fetched: it removes the owner's dialog 3 and shows a long toast
 * with unable_to_get_track_info.
 */
package com.JalteRen.ringthonepubgmobileofflinefree;

final class Audio490036$19 
	implements Runnable {

	final Audio490036 owner;
	
	Audio490036$19(Audio490036 owner) {
		
		super();
		this.owner = owner;
		
	} // end constructor

	@Override
	public final void run() {
		owner.removeDialog(
				3);
		android.widget.Toast.makeText(owner, 
				R.string.unable_to_get_track_info, android.widget.Toast.LENGTH_LONG).show();
	}
}
