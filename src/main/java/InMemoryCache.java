import java.time.Instant;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** 
 doublyQueue is a synchronized map that keeps cache entries in insertion order.
 hashSet holds the keys present in the cache so that lookups don't have to go through the whole queue.
 */
public class InMemoryCache { 

    /**
     * Keyed by the hash from getHash; each value's valueI holds that same hash, so an entry
     * removes itself by its own field.
     */
    private Map<Integer, CustomPair> doublyQueue; 
    private HashSet<Integer> hashSet; 
    private int CACHE_SIZE; 
    
    	private CustomPair FindLastEntryWithArrayMethod() {
		 if (!doublyQueue.isEmpty() && doublyQueue.size()>0) {
			 return (CustomPair) doublyQueue.values().toArray()[doublyQueue.size() - 1]; 
		}
		return null;

    }

    InMemoryCache(int capacity) { 
    	doublyQueue = Collections.synchronizedMap(new LinkedHashMap<>());
    	hashSet = new HashSet<>(); 
        CACHE_SIZE = capacity; 
    } 
  
  
    /**
     * Joining with "_" lets distinct pairs share one key: ("a_b", "c") and ("a", "b_c") both form
     * "a_b_c" and hit the same entry.
     */
    public int getHash(String nodepath, String Uri) {

		return (nodepath + "_" + Uri).hashCode();
    }

    /*
     * The key of each entry is the hash of the nodepath and Uri combination.
     * 
     * 1) The entry exists, its response has been updated and its TTL hasn't expired: its time is refreshed and it is returned.
     * 2) Otherwise null is returned. A missing or expired entry is (re)added without a response;
     *    when the cache is full the last entry is evicted first.
     */
	public CustomPair refer(String nodepath, String Uri) {

		int hash = getHash(nodepath, Uri);
		boolean haveToAdd = false;
		if (!hashSet.contains(hash)) {

			// Eviction happens only when the map holds exactly CACHE_SIZE entries, and it drops
			// the last entry in insertion order.
			if (!doublyQueue.isEmpty() && doublyQueue.size()>0 && doublyQueue.size() == CACHE_SIZE) {
				CustomPair cp = FindLastEntryWithArrayMethod();
				if (cp != null) {
					CQConnectorUtil.WriteStringToLog("REMOVING FROM CACHE SINCE FULL"+ cp.keyS + " = " + cp.valueS + " ," + cp.epochTime);
					doublyQueue.remove(cp.valueI);
					hashSet.remove(cp.valueI);
				}
			}
			haveToAdd = true;
		}

		else {

			CustomPair cp = doublyQueue.get(hash);

				if (cp.isResponseUpdated) {
					long currentTime = Instant.now().toEpochMilli();
					int diftocheck = 1000;
					if (CQConnectorUtil.GetResolveOneLevelDepOnOrOf()) {
						diftocheck = CQConnectorUtil.SingleLevelTTL;
					}
					else {
						diftocheck = CQConnectorUtil.MultiLevelTTL;
					}
					
					// Age is taken as an absolute value in milliseconds. With a TTL of 1000, an
					// entry stored at 5000 and read at 6200 is 1200 old and expires.
					if (Math.abs(currentTime - cp.epochTime) > diftocheck) {
						haveToAdd = true;
						CQConnectorUtil.WriteStringToLog("REMOVING FROM CACHE SINCE TIME EXPIRED" + cp.keyS + " = " + cp.valueS + " ," + cp.epochTime);
						// The hash stays in hashSet because the entry is added again just below.
						doublyQueue.remove(hash);
					} else {
						cp.epochTime = currentTime;
						// Putting an existing key back keeps its place in insertion order; only
						// epochTime changes.
						doublyQueue.put(hash, cp);
						CQConnectorUtil.WriteStringToLog("CACHE HIT " + cp.keyS + " = "+ cp.valueS + " ," + cp.epochTime);
					}
				}
				else {
					// An entry still waiting for its response returns null without being refreshed
					// or expired, so it stays until it is evicted or cleared.
					return null;
				}

		}

		if (haveToAdd) {
			CustomPair cp = new CustomPair();
			cp.valueI = hash;
			cp.keyS = nodepath;
			cp.valueS = Uri;
			cp.isResponseUpdated = false;
			cp.epochTime = Instant.now().toEpochMilli();
			CQConnectorUtil.WriteStringToLog("Adding in CACHE " + cp.keyS + " = " + cp.valueS + " ," + cp.epochTime);
			doublyQueue.put(hash, cp);
			hashSet.add(hash);
			return null;
		} else {
			return doublyQueue.get(hash);
		}

	}
    public void UpdateQueueObjectWithResponse(String nodepath, String Uri, boolean key, List<String> values) {
   	 int hash = getHash(nodepath, Uri);
   	 if (hashSet.contains(hash)) {
	        	CustomPair cp = doublyQueue.get(hash);
				cp.key = key;
				cp.value = values;
				cp.isResponseUpdated = true; 
				doublyQueue.put(hash, cp);
	        }
   }
   
    public void display() { 
        Iterator<Map.Entry<Integer, CustomPair> > itr = doublyQueue.entrySet().iterator(); 
        while (itr.hasNext()) { 
  
            // A Map.Entry contains both key and value 
            Map.Entry<Integer, CustomPair> set = itr.next(); 
  
            // Log the key value pair 
            CQConnectorUtil.WriteStringToLog(set.getKey() + " = " + set.getValue().keyS + " ," + set.getValue().valueS + " ," + set.getValue().epochTime);
        } 
    }
    
    public void clearCache() {
    	doublyQueue.clear();
    	hashSet.clear();
    }
}
