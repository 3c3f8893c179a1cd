/*
 * Reads and writes recipe reviews on the community content service, sending every request through
 * the proxy set up by ProxyServiceCall. call reaches the overridden callAndResponse, which builds
 * the target address from getBaseURL and the COMMUNITY_SVCS domain. ProxyServiceCall.postRequest
 * then wraps that address and the form body into a post to the proxy host. Review lists come back
 * as XML bound to CommunityThreads.
 */
package com.belvarex.mobile.net.call;

import android.content.Context;

import com.dratanex.net.CoreServiceResponse;
import com.dratanex.net.NoConnectionException;
import com.dratanex.net.NoConnectivityException;
import com.dratanex.util.MapBuilder;
import com.belvarex.mobile.Host;
import com.belvarex.mobile.db.model.Recipe;
import com.belvarex.mobile.net.WWDateFormatTransformer;
import com.belvarex.mobile.net.model.CommunityThreads;
import com.belvarex.mobile.util.LocaleUtil;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Map;

import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.transform.RegistryMatcher;

public class ReviewServiceCall extends ProxyServiceCall {
    public ReviewServiceCall(Context context) {
        super(context);
    }

    protected Host getHost() {
        return Host.COMMUNITY_SVCS;
    }

    public CommunityThreads getReviews(long id, int page, int recordsPerPage) throws Exception, IOException, NoConnectionException, NoConnectivityException, SocketTimeoutException {
        Map<String, Object> params = new MapBuilder<String, Object>()
                .put(new Object[]{"id", Long.valueOf(id)},
                        new Object[]{"offset", Integer.valueOf(page * recordsPerPage + 1)},
                        new Object[]{"count", Integer.valueOf(recordsPerPage)},
                        new Object[]{"sort", Integer.valueOf(3)})
                .toMap();
        String response = call("/Services/ContentServicePage.aspx",  getRequestContent("templates/getContentReviews.http", params));

        RegistryMatcher m = new RegistryMatcher();
        // Date fields in the reply are converted by WWDateFormatTransformer, built with this
        // call's context.
        m.bind(Date.class, new WWDateFormatTransformer(getContext()));
        return new Persister(m).read(CommunityThreads.class, response);
    }

    public void rateAndReviewRecipe(Recipe recipe, byte rating, String review) throws IOException, NoConnectionException, NoConnectivityException, SocketTimeoutException {
        Map<String, Object> params = new MapBuilder<String, Object>()
                .put(new Object[]{"recipeId", Long.valueOf(recipe.getId())},
                        new Object[]{"rating", Byte.valueOf(rating)},
                        new Object[]{"review", URLEncoder.encode(URLEncoder.encode(review.replaceAll("&", "&amp;"), "UTF-8"), "UTF-8")},
                        new Object[]{"recipeName", URLEncoder.encode(recipe.getName().replaceAll("&", "&amp;"), "UTF-8")},
                        new Object[]{"recipeImageUrl", recipe.getLargeImageUrl()})
                .toMap();
        call("/Services/ContentServicePage.aspx", getRequestContent("templates/rateAndReviewRecipe.http", params));
    }

    public void voteHelpful(long threadId) throws NoConnectionException, NoConnectivityException, SocketTimeoutException, IOException {
        Map<String, Object> params = new MapBuilder<String, Object>()
                .put(new Object[][]{{"id", Long.valueOf(threadId)}})
                .toMap();
        call("/Services/ContentServicePage.aspx", getRequestContent("templates/updateHelpfulVotes.http", params));
    }

    protected String getBaseURL() {
        // German locales get a protocol-relative "//" prefix; all others get an explicit http
        // scheme.
        return LocaleUtil.isGermany(getContext()) ? "//" : "http://";
    }

    @Override
    protected CoreServiceResponse callAndResponse(String url, String request) throws IOException {
        return postRequest(getBaseURL() + getHost().getDomain() + url, request);
    }
}
