/*
 * Holds the outcome of one file scan: a bit set of status flags, scalar fields, and a string map
 * shared by local detection data, package details, error codes and arbitrary keys added through
 * addResult. Fields are filled through private setters and read back through public getters,
 * mostly by map key, while the status predicates test flag bits. toJson, also used by toString,
 * combines everything into one JSON-like string keyed by path. Separate mars and local sections
 * are chosen by which scanned flags are set.
 */
package com.pelsavio.mars.marssdk.scan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ScanResult {
	/**
	 * Each flag is a distinct bit of scanStatus, so several can be set at once; the predicates
	 * below test them with bitwise AND.
	 */
	public static final long SCAN_CANCELLED			= 1<<0;
	public static final long SCAN_EXCEPTION			= 1<<1;
	public static final long LOCAL_SCANNED			= 1<<2;
	public static final long LOCAL_EREADFILE		= 1<<3;
	public static final long LOCAL_EEXTRACT			= 1<<4;
	public static final long LOCAl_EUNKNOWFILE		= 1<<5;
	public static final long MARS_ETIMEOUT			= 1<<6;
	public static final long MARS_SCANNED			= 1<<7;
	public static final long MARS_ECONTEXT			= 1<<8;
	public static final long MARS_EPARAMS			= 1<<9;
	public static final long MARS_ENETWORK			= 1<<10;
	public static final long MARS_EMISSINGSAMPLE	= 1<<11;
	public static final long MARS_ERESPONSECODE		= 1<<12;
	public static final long MARS_EPARSERESULT		= 1<<13;
	public static final long MARS_INVALIDAPK		= 1<<14;

	/**
	 * These two map keys hold the error codes; because toJson does not exclude them, they also
	 * show up inside the mars array.
	 */
	private static final String KEY_ENGINE_ERROR 	= "engine_error";
	private static final String KEY_SAMPLE_ERROR	= "sample_error";
	
	public static final String KEY_LOCAL_VIRUSNAME	= "localvirusname";
	public static final String KEY_LOCAL_MAJORTYPE	= "localmajortype";
	public static final String KEY_LOCAL_MINORTYPE	= "localminortype";
	private static final String KEY_PKGNAME			= "pkgname";
	private static final String KEY_VERSIONCODE		= "versioncode";
	private static final String KEY_LABEL			= "label";
	
	private String path;
	private long scanStatus = 0;
	private String key = null;
	private String eMsg = null;
	private String elapse = null;
	private String cloudQueryErrorMsg = null;
	private long cloudQueryTime = 0;
	/**
	 * Created lazily by addInfected, so it stays null until the first detail is added.
	 */
	private List<ScanDetail> infected = null;
	private Map<String, String> resultMap = null;
	public ScanResult(){
		resultMap = new HashMap<String, String>();
	}
	
	public String getPath() {
		return path;
	}
	private void setPath(String path) {
		this.path = path;
	}

	public long getScanStatus() {
		return scanStatus;
	}
	private void setScanStatus(long scanStatus) {
		this.scanStatus = scanStatus;
	}
	
	private void addInfected(ScanDetail infected){
		if(this.infected == null){
			this.infected = new ArrayList<ScanDetail>();
		}
		this.infected.add(infected);
	}
	public Iterator<ScanDetail> getInfected(){
		if(this.infected != null){
			return this.infected.iterator();
		}
		// Returns null rather than an empty iterator when no detail was ever added, so callers
		// must check.
		return null;
	}
	private void addResult(String key, String val){
		resultMap.put(key, val);
	}
	private void setErrorCode(String engineError,String sampleError){
		resultMap.put(KEY_ENGINE_ERROR, engineError);
		resultMap.put(KEY_SAMPLE_ERROR,sampleError);
	}
	public String getEngineError(){
		return resultMap.get(KEY_ENGINE_ERROR);
	}
	public String getSampleError(){
		return resultMap.get(KEY_SAMPLE_ERROR);
	}
	
	private void setLocalVirusName(String virusName){
		// Splits on colons: "A:B" stores name A and major B, and "A:B:C:D" adds minor "C,D".
		// Trailing empty parts are dropped by split, so "A:" stores only A and a string of only
		// colons stores nothing. virusName must not be null.
		if(virusName.contains(":")){
			String[] arr = virusName.split(":");
			int len = arr.length;
			if(len == 2){
				resultMap.put(KEY_LOCAL_VIRUSNAME, arr[0]);
				resultMap.put(KEY_LOCAL_MAJORTYPE, arr[1]);
			}else if(len >= 3){
				resultMap.put(KEY_LOCAL_VIRUSNAME, arr[0]);
				resultMap.put(KEY_LOCAL_MAJORTYPE, arr[1]);
				StringBuilder sb = new StringBuilder();
				for(int i=2; i<len;i++){
					if(i>2) sb.append(",");
					sb.append(arr[i]);
				}
				resultMap.put(KEY_LOCAL_MINORTYPE, sb.toString());
			}else if(len == 1){
				resultMap.put(KEY_LOCAL_VIRUSNAME, arr[0]);
			}
		}else{
			resultMap.put(KEY_LOCAL_VIRUSNAME, virusName);
		}
	}
	
	public String getLocalVirusName(){
		return resultMap.get(KEY_LOCAL_VIRUSNAME);
	}
	
	public String getLocalMajorType(){
		return resultMap.get(KEY_LOCAL_MAJORTYPE);
	}
	
	public String getLocalMinoType(){
		return resultMap.get(KEY_LOCAL_MINORTYPE);
	}
	
	public String getPkgName(){
		return resultMap.get(KEY_PKGNAME);
	}
	
	private void setPkgName(String pkgName){
		resultMap.put(KEY_PKGNAME, pkgName);
	}

	public int getVersionCode(){
		// -1 is returned when no version code is stored or the stored text does not parse as an
		// int.
		int versionCode = -1;
		String val = resultMap.get(KEY_VERSIONCODE);
		if(val != null){
			try{
				versionCode = Integer.parseInt(val);
			}catch(Exception e){
			}
		}
		return versionCode;
	}
	
	private void setVersionCode(int versionCode){
		resultMap.put(KEY_VERSIONCODE, String.format(Locale.US, "%d", versionCode));
	}
	
	public String getLabel(){
		return resultMap.get(KEY_LABEL);
	}
	
	private void setLabel(String label){
		resultMap.put(KEY_LABEL, label);
	}
	
	public String getValueByKey(String key){
		String value = null;
		// Absent keys and keys mapped to null both return null.
		if(resultMap.containsKey(key)){
			value = resultMap.get(key);
		}
		
		return value;
	}
	
	public boolean isLocalScanned(){
		return ((scanStatus&LOCAL_SCANNED) != 0);
	}
	
	public boolean isMarsScanned(){
		return ((scanStatus&MARS_SCANNED) != 0);
	}
	
	public boolean isMissingSample(){
		return ((scanStatus&MARS_EMISSINGSAMPLE) != 0);
	}
	
	// no read, extract or unknown-file error
	public boolean localScanSuccess(){
		// 0x38 is 8|16|32, the LOCAL_EREADFILE, LOCAL_EEXTRACT and LOCAl_EUNKNOWFILE bits.
		return (scanStatus&0x38) == 0;
	}
	
	// no timeout, params, network, response-code or parse error
	public boolean marsScanSuccess(){
		// 0x3640 combines bits 6, 9, 10, 12 and 13. MARS_ECONTEXT, MARS_EMISSINGSAMPLE and
		// MARS_INVALIDAPK are left out, so a missing sample alone still counts as success.
		return (scanStatus & 0x3640) == 0;
	}
	
	public boolean scanException(){
		return ((scanStatus&SCAN_EXCEPTION) != 0);
	}
	
	public String getKey() {
		return key;
	}

	private void setKey(String key) {
		this.key = key;
	}

	public String geteMsg() {
		return eMsg;
	}

	private void seteMsg(String eMsg) {
		this.eMsg = eMsg;
	}

	public String getNetworkErrorMsg() {
		return cloudQueryErrorMsg;
	}
	private void setCloudQueryErrorMsg(String errorMessage) {
		this.cloudQueryErrorMsg = errorMessage;
	}
	
	public long getCloudQueryTime() {
		return cloudQueryTime;
	}

	private void setCloudQueryTime(long cloudQueryTime) {
		this.cloudQueryTime = cloudQueryTime;
	}

	public String toString(){
		return toJson();
	}
	
	public String toJson(){
		StringBuilder sbJson = null;
		// For a cancelled scan the path fills the outer key and the elapse value fills the elapse
		// field.
		if((scanStatus & SCAN_CANCELLED) != 0){		//canceled
			// No other field or section is written for a cancelled scan, even if scanned flags are
			// also set.
			sbJson = new StringBuilder(
					String.format(
							"{\"%s\" : { \"elapse\" : \"%sns\", \"result\" : \"cancelled\"}}", 
							path, elapse
							));
		}else{					//scanned
			// Stays null when no Mars scan happened, and String.format then writes it as the bare
			// word null in the "mars" field.
			String marsJson = null;
			if(isMarsScanned()){
				//mars scanning result
				if(marsScanSuccess()){
					StringBuilder sb = new StringBuilder();
					sb.append("[");
					if(resultMap.size() > 0){
						int len = 0;
						// HashMap iteration order is unspecified, so entry order in the array can
						// vary between runs.
						Iterator<String> it = resultMap.keySet().iterator();
						while(it.hasNext()){
							String key = it.next();
							// Local detection fields, package details and any key ending in
							// "label" are skipped because they are written elsewhere; len counts
							// only the entries written.
							if(key.equals(KEY_LOCAL_MAJORTYPE) || key.equals(KEY_LOCAL_MINORTYPE)||
								key.equals(KEY_LOCAL_VIRUSNAME) || key.endsWith(KEY_LABEL)||
								key.equals(KEY_PKGNAME)|| key.equals(KEY_VERSIONCODE)){
								continue;
							}
							
							if(len > 0) sb.append(", ");
							if (key.equals("a230")) {
								// This key's value goes inside braces unquoted, so it must already
								// be JSON object members rather than a plain string.
								sb.append(String.format("{\"%s\" : {%s}}",key,resultMap.get(key)));
							}else{
								sb.append(String.format("{\"%s\" : \"%s\"}",key,resultMap.get(key)));
							}

							len++;
						}
						// If every entry was skipped, a placeholder N/A entry keeps the array from
						// starting with a comma before the key and time entries.
						if(len == 0){
							sb.append(
									"{\"result\" : \"N/A\"}");
						}
					}else{
						sb.append(
								"{\"result\" : \"N/A\"}");
					}
					if(key != null){
						sb.append(
								String.format(", {\"key\" : \"%s\"}",key));
					}
					sb.append(String.format(Locale.US, ", {\"time\" : %d}", cloudQueryTime));
					sb.append("]");
					marsJson = sb.toString();
				}else{
					// A failed Mars query reports only the cloud error message, which prints as
					// null if none was set.
					marsJson = String.format(
							"[{\"result\" : \"fail\"}, {\"error msg\" : \"%s\"}]",cloudQueryErrorMsg);
				}
			}

			String localJson = null;
			if(isLocalScanned()){
				//local scan result
				if(localScanSuccess()){
					StringBuilder sb = new StringBuilder();
					sb.append("[");
					// A local scan with no virus name is reported as normal; major and minor types
					// are listed only when a virus name exists.
					if(resultMap.containsKey(KEY_LOCAL_VIRUSNAME)){
						sb.append("{\"virus name\" : \"").append(resultMap.get(KEY_LOCAL_VIRUSNAME)).append("\"}");

						if(resultMap.containsKey(KEY_LOCAL_MAJORTYPE)){
							sb.append(", {\"major type\" : \"").append(resultMap.get(KEY_LOCAL_MAJORTYPE)).append("\"}");
						}

						if(resultMap.containsKey(KEY_LOCAL_MINORTYPE)){
							sb.append(", {\"minor type\" : \"").append(resultMap.get(KEY_LOCAL_MINORTYPE)).append("\"}");
						}

						//sub detection
						if(infected != null){
							sb.append(
									", {\"detection\" : { ");

							// Sub-detections are nested under the virus name, each rendered by
							// ScanDetail.toJson and joined by commas.
							sb.append(
									String.format("\"%s\" : [", getLocalVirusName()));
									for(int i=0; i<infected.size(); i++){
										if(i>0) sb.append(",");
										sb.append(infected.get(i).toJson());
									}
									
									sb.append("]}}");
						}
					}else{
						sb.append("{\"result\" : \"normal\"}");
					}
					sb.append("]");
					localJson = sb.toString();
				}else{
					localJson = "[{\"result\" : \"fail\"}]";
				}
			}else{
				localJson = "[{\"result\" : \"N/A\"}]";
			}
			
			// Values are inserted without escaping; missing strings print as null and a missing
			// version code as -1.
			sbJson = new StringBuilder(
					String.format(Locale.US, "{\"%s\" : {\"engine_error\" : \"%s\", \"sample_error\" : \"%s\", \"mars\" : %s, \"local\" : %s, \"status\" : %d, \"missing sample\" : \"%s\", \"exception\" : \"%s\", \"scan msg\" : \"%s\", \"pkgname\" : \"%s\", \"version\" : %d, \"label\" : \"%s\", \"elapsed\" : \"%s\"}}",
							path, getEngineError(),	getSampleError(),marsJson, localJson, scanStatus, (isMissingSample() ? "true" : "false"),(scanException()? "true" : "false"),eMsg, getPkgName(), getVersionCode(), getLabel(), elapse
							));
		}
		
		return sbJson.toString();
	}
}
