/*
 * Builds a SaleStage from JSON. Each "blocksPublished" entry is parsed with BlockParser, and the
 * name and sort id come from an optional "saleStageName" object.
 */
package com.cynovia.commercial.sales.cvp.serviceapi.parsers.academy;

import com.cynovia.commercial.sales.cvp.db.models.academy.Block;
import com.cynovia.commercial.sales.cvp.db.models.academy.SaleStage;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Methods for obtaining model objects from JSON'a
 *
 */
public final class SaleStageParser {


    public static SaleStage parseSaleStage(JSONObject jsonSaleStage) throws JSONException{
        SaleStage saleStage = new SaleStage();

        saleStage.setId(jsonSaleStage.getInt("id"));

        Collection<Block> blocks = new ArrayList<>();
        if(jsonSaleStage.has("blocksPublished")){
            JSONArray jsonBlocks= jsonSaleStage.getJSONArray("blocksPublished");
            for(int i=0; i<jsonBlocks.length(); ++i) {
                Block block = BlockParser.parseBlock(jsonBlocks.getJSONObject(i));
                // Set after parseBlock, so this stage replaces any stage BlockParser looked up
                // through SaleStageDao.
                block.setSaleStage(saleStage);

                blocks.add(block);
            }
        }
        // Blocks are set as an empty list when "blocksPublished" is absent.
        saleStage.setBlocks(blocks);

        //OPTIONAL SALE STAGE NAME
        if(jsonSaleStage.has("saleStageName")) {
            // Without "saleStageName", name and sort id are not set at all; with it, "name" is
            // required and a missing "sort_id" gives 100000.
            JSONObject jsonSaleStageName = jsonSaleStage.getJSONObject("saleStageName");
            saleStage.setName(jsonSaleStageName.getString("name"));
            saleStage.setSortId(jsonSaleStageName.optInt("sort_id", 100000));
        }

        return saleStage;
    }

}
