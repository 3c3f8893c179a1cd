/*
 * Fetches the signed-in member's monthly pass card details from the plan manager service and
 * copies four XML tag values into a MonthlyPassResponse. The member number goes into a form body,
 * which is posted to the WWW host, and the tags are read from the raw reply text.
 */
package com.belvarex.mobile.net.call;

import android.content.Context;

import com.dratanex.net.CoreServiceResponse;
import com.belvarex.mobile.Host;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.net.model.MonthlyPassResponse;
import com.belvarex.mobile.util.XmlUtil;

import java.io.IOException;

public class MonthlyPassServiceCall extends WWServiceCall{

	public MonthlyPassServiceCall(Context context) {
		super(context);
	}
	
	public MonthlyPassResponse getDetails() throws IOException{
		
		// With no signed-in member no request is made and the result is null, which callers must
		// tell apart from an empty response.
		if(WWApplication.getMemberUser() == null){
			return null;
		}
		
		String varType = "method=GetMonthlyPassCardInfo&xmlInput1=";
		varType += "<memberId>" + WWApplication.getMemberUser().getMemberNumber() + "</memberId>";
		
		CoreServiceResponse response = postRequest(Host.WWW.getUrl("/httpservices/PlanManager/MonthlyPassCardService.aspx"), varType);
		
		MonthlyPassResponse monthlyResponse = new MonthlyPassResponse();
		
		// A null response still yields a non-null object whose four fields stay unset.
		if(response != null){
			
			String xml = response.getHttpResponseBody();
			
			String name = XmlUtil.getTagValue(xml, "MemberName");
			String endDate = XmlUtil.getTagValue(xml, "EndDate");
			String passId = XmlUtil.getTagValue(xml, "PassId");
			String imageSrc = XmlUtil.getTagValue(xml, "ImageSrc");
					
			monthlyResponse.setMemberName(name);
			monthlyResponse.setEndDate(endDate);
			monthlyResponse.setPassId(passId);
			monthlyResponse.setImageSrc(imageSrc);
		}
		
		return monthlyResponse;
	}
	

}
