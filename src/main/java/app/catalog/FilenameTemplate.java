package app.catalog;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;

import com.fennotia.javelin3.DocumentCounters;
import com.fennotia.javelin3.JavelinGlobal;

import java.util.Calendar;

public class FilenameTemplate {
	private String  template=null;
	private int 	number=0;
	private String  fileName="";
	public int 		left=0;
	public int 		top=0;
	public int 		right=0;
	public int 		bottom=0;		
	public int 		padding=0;
	public int 		margin=0;
	public int 		overlayColor = Color.argb(70, 128, 128, 128);
	private String  result=null;
	
	public FilenameTemplate(String template,int number,String fileName) {
		this.template=template;
		this.number=number;
		this.fileName=fileName;
	}
	
	public void expandPlaceholders(Context ctx) {
		// Make placeholder letters upper case
		String 	aux="";
		int 	ini=0;
		int 	idx;
		
		// Upper-cases the letter after each '%', so "%d" behaves like "%D"; a trailing lone '%'
		// stays as it is.
		do {
			// For "doc_%d%c": the % at 4 gives "%D" and ini moves to 6; the % at 6 gives "%C" and
			// ini moves to 8; no % remains, and ini equals the length, so nothing more is
			// appended, leaving "doc_%D%C".
			idx=this.template.indexOf('%', ini);
			
			if (idx>=0) {
				String mnemo=this.template.substring(idx, Math.min(idx+2, this.template.length())).toUpperCase();
				aux+= this.template.substring(ini, idx);
				aux+= mnemo;
				ini=idx+2;
			}
		} while (idx>=0);
		if (ini<this.template.length())
			aux+= this.template.substring(ini);
		this.template=aux;
		
		// Each check tests the normalized template but replaces in aux, in this order, on the text
		// built so far. A value inserted earlier that holds a later placeholder, such as a file
		// name containing %V, is therefore expanded too.
		if (this.template.indexOf("%A")!=-1) {
			DocumentCounters dc=DocumentDatabase.getCounters(ctx,this.number);
			// Without counters the method returns before any other placeholder is handled, so
			// getResult gives "".
			if (dc==null) return;
			String s=dc.getCode();
			// A code of 4 to 8 characters loses its first three, so "ABCDEF" becomes "***DEF"; 9
			// or more keep the first three and mask the next three, so "ABCDEFGHI" becomes
			// "ABC***GHI"; 3 or fewer stay as they are.
			if (s.length()>3 && s.length()<9)
				s="***"+s.substring(3);
			else
			if (s.length()>=9)
				s=s.substring(0,3)+"***"+s.substring(6);
			aux=aux.replace("%A",s);
		}
		
		// One Calendar instance serves both %D and %T, so the date and the time come from the same
		// moment.
		final Calendar c = Calendar.getInstance(); 
        // Calendar.MONTH counts from 0, hence the +1: March, stored as 2, prints as 03.
        if (this.template.indexOf("%D")!=-1) {
			// substitute date
			String s=String.format("%04d-%02d-%02d",
					    c.get(Calendar.YEAR),
					    c.get(Calendar.MONTH)+1,
					    c.get(Calendar.DAY_OF_MONTH));
			aux=aux.replace("%D",s);
        }
        if (this.template.indexOf("%T")!=-1) {
			// substitute time
			String s1=String.format("%02d:%02d:%02d",
					   c.get(Calendar.HOUR_OF_DAY),
					   c.get(Calendar.MINUTE),
					   c.get(Calendar.SECOND) );
			aux=aux.replace("%T",s1);
        }
        if (this.template.indexOf("%I")!=-1) {
			// substitute IP address
			String s1=JavelinGlobal.getIpAddress(ctx);
			aux=aux.replace("%I",s1);
        }
        if (this.template.indexOf("%M")!=-1) {
			// substitute build host
			aux=aux.replace("%M",android.os.Build.HOST);
        }
        if (this.template.indexOf("%|")!=-1) {
			// substitute new line
			aux=aux.replace("%|","\n");
        }
        if (this.template.indexOf("%U")!=-1) {
			// substitute user Google account
        	try {
        		AccountManager accountManager = AccountManager.get(ctx); 
        		if (accountManager!=null) {
        			// Uses the name of the first Google account; when there is none, or the lookup
        			// throws, the placeholder is removed.
        			Account[] accounts = accountManager.getAccountsByType("com.google");
        		    if (accounts!=null && accounts.length>0) {
        		    	aux=aux.replace("%U",accounts[0].name);
        		    }
        		    else
        		    	aux=aux.replace("%U","");
        		}
			} 
        	catch (Exception e) {
        		aux=aux.replace("%U","");
			}
        }
        // Counter
        if (this.template.indexOf("%C")!=-1) 
		  aux=aux.replace("%C",String.valueOf(this.number));
        // File name
        if (this.template.indexOf("%F")!=-1) 
		  aux=aux.replace("%F",this.fileName);
        // Version
        if (this.template.indexOf("%V")!=-1) 
			aux=aux.replace("%V",JavelinGlobal.getVersion(ctx));
        // Full version
        if (this.template.indexOf("%J")!=-1) 
			aux=aux.replace("%J",JavelinGlobal.getFullVersion(ctx));
        
        this.result=aux;
	}
	
	
	
	public String getResult() {
		// Before expandPlaceholders runs, or after it returned early, result is null and "" is
		// returned.
		if (this.result==null) return "";
		return this.result;
	}

}
