/*
 * Performs recipe operations on the food service for the recipe id given at construction: deleting
 * a member recipe and reading its rating. Each method fills its own template with the id and posts
 * it through the inherited call to the same FoodService endpoint on the default host. It then
 * interprets the text reply.
 */
package com.belvarex.mobile.net.call;

import android.content.Context;

import com.dratanex.net.NoConnectionException;
import com.dratanex.net.NoConnectivityException;
import com.dratanex.util.MapBuilder;
import com.belvarex.mobile.net.model.Rating;
import com.belvarex.mobile.util.Utils;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Map;

import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.stream.NodeException;

public class RecipeServiceCall extends WWServiceCall {
    private final long id;

    public RecipeServiceCall(Context context, long id) {
        super(context);
        this.id = id;
    }

    public boolean deleteMemberRecipe() throws Exception, IOException, NoConnectionException, NoConnectivityException, SocketTimeoutException {
        Map<String, Object> params = new MapBuilder<String, Object>()
            .put(new Object[][]{{"id", Long.valueOf(id)}})
            .toMap();
        // Success only when the whole reply equals "<OK />"; a null reply gives false.
        return "<OK />".equals(call(
            "httpservices/Food/FoodService.aspx",
            getRequestContent("templates/deleteMemberRecipe.http", params)
        ));
    }

    public Rating getRating() throws Exception, IOException, NoConnectionException, NoConnectivityException, SocketTimeoutException {
        Map<String, Object> params = new MapBuilder<String, Object>()
            .put(new Object[][]{{"recipeId", Long.valueOf(id)}})
            .toMap();
        // Only the Rating element is cut out of the reply before Simple XML binds it to a Rating.
        String response = Utils.getXMLElement(call(
            "httpservices/Food/FoodService.aspx",
            getRequestContent("templates/getRecipesRating.http", params)
        ), "Rating");
        try {
            return new Persister().read(Rating.class, response);
        } catch (NodeException e) {
            return new Rating();
        }
    }
}
