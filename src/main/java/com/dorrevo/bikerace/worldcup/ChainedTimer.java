package com.dorrevo.bikerace.worldcup;

/**
 * A timer either answers from its own state, when isLocal() is true, or hands each query to its
 * parent. A non-local timer with no parent reports 0, false or does nothing.
 */
abstract class ChainedTimer {

	protected ChainedTimer parent;
	
	protected ChainedTimer(ChainedTimer parent){
		this.parent = parent;
	}
	
	//ask for Remaining time for this cup or parent cup
	public final long getRemainingTime(){
		
		if(isLocal()){
			
			long remaining = readRemaining();
			
			// A negative reading falls through to 0. It is not passed on to the parent.
			if(remaining >= 0){
				return remaining;
			}
			
		} else {
			
			if(parent!= null){
				return parent.getRemainingTime();
			}
		}
		
		return 0;
	}
	
	//ask for elapse time for this cup or parent cup
	public final long getElapsedTime(){

		if(isLocal()){
			
			long elapsed = readElapsed();
			
			if(elapsed >= 0){
				return elapsed;
			}
			
		} else {
			
			if(parent!= null){
				return parent.getElapsedTime();
			}
		}
		
		return 0;
	}
	
	public final boolean isAvailable(){
		
		if(isLocal()){
			return checkAvailable();
		} else {
			
			if(parent!= null){
				return parent.isAvailable();
			}
			
			return false;
		}
	}
	
	public final void start(){
		
		if(isLocal()){
			begin();
		} else {
			if(parent!= null){
				 parent.start();
			}
		}
	}
	
	public final boolean isPlayable(){
		
		if(isLocal()){
			return checkPlayable(); 
		} else {
			
			if(parent!= null){
				return parent.isPlayable();
			}
			
			return false;
		}
	}
	
	public final void stop(){
		
		if(isLocal()){
			end();
		} else {
			if(parent!= null){
				parent.stop();
			}
		}
	}
	
	/**
	 * Unlike the other operations, this walks the whole chain and resets every local timer on the
	 * way up, not only the first one.
	 */
	public final void resetAll(){
		
		if(isLocal()){
			reset();
		}
		
		if(parent!= null){
			parent.resetAll();
		}
	}
	
	protected abstract void begin();
	
	//returns the remaining time for this cup
	protected abstract long readRemaining();
	
	//return the elapsed time for this cup
	protected abstract long readElapsed();
	
	//check if this cup is available in the worldcup
	protected abstract boolean checkAvailable();
	
	//check if this cup can be played right now
	protected abstract boolean checkPlayable();
	
	protected abstract void reset();
	
	protected abstract boolean isLocal();
	
	protected abstract void end();
}
