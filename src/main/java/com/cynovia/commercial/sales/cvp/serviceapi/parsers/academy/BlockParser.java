/*
 * Turns one published block from JSON into a Block graph. Scalar fields and the required
 * "contentMedia" object go onto the block. Optional arrays then become surveys, personal surveys
 * and offer planning tools, and optional objects become a personal offer planning tool and a
 * decision making tool. Each child gets a back-reference to the block before it is collected.
 * Nested objects go to MySurveyParser, OfferPlanningToolParser, MyOfferPlanningToolParser and
 * DMTParser, and the sale stage is looked up through SaleStageDao.
 */
package com.cynovia.commercial.sales.cvp.serviceapi.parsers.academy;

import com.cynovia.commercial.sales.cvp.db.academy.SaleStageDao;
import com.cynovia.commercial.sales.cvp.db.models.academy.Block;
import com.cynovia.commercial.sales.cvp.db.models.academy.DMT;
import com.cynovia.commercial.sales.cvp.db.models.academy.MyOfferPlanningTool;
import com.cynovia.commercial.sales.cvp.db.models.academy.MySurvey;
import com.cynovia.commercial.sales.cvp.db.models.academy.OfferPlanningTool;
import com.cynovia.commercial.sales.cvp.db.models.academy.Survey;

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
public final class BlockParser {

    public static Block parseBlock(JSONObject jsonBlock) throws JSONException{
        Block block = new Block();

        block.setId(jsonBlock.getInt("id"));

        // A missing "id_sale_stage" becomes -1, so no lookup is made and the sale stage stays
        // unset; when called from SaleStageParser, the stage is overwritten afterwards by the
        // parsed stage.
        int blockSaleStageIdentifier = jsonBlock.optInt("id_sale_stage", -1);
        if(blockSaleStageIdentifier>=0){
            block.setSaleStage(SaleStageDao.getById(blockSaleStageIdentifier));
        }

        block.setTypeId(jsonBlock.getInt("type_id"));
        block.setName(jsonBlock.getString("name"));
        block.setTagLine(jsonBlock.getString("tagline"));
        // Blocks without "sort_id" get 100000.
        block.setSortId(jsonBlock.optInt("sort_id", 100000));
        block.setDatePublished(jsonBlock.getLong("date_published"));
        block.setLikes(jsonBlock.optInt("like_counter"));
        // Only the exact value 1 counts as liked; a missing value gives 0 and false.
        block.setILike(jsonBlock.optInt("i_like")==1);
        block.setChangedOptTemplate(jsonBlock.optInt("changed_opt_template", 0)==1);

        // A block without a "contentMedia" object fails with a JSONException, even though each
        // media field inside is optional and falls back to 0 or an empty string.
        JSONObject jsonMedia = jsonBlock.getJSONObject("contentMedia");
        block.setIdBlockMedia(jsonMedia.optInt("id"));
        block.setExtension(jsonMedia.optString("extension"));
        block.setMimeType(jsonMedia.optString("mime_type"));
        block.setFileSize(jsonMedia.optLong("filesize"));
        block.setExternalLink(jsonMedia.optString("external_link"));
        block.setText(jsonMedia.optString("text"));
        block.setUrl(jsonMedia.optString("url"));
        block.setLargeThumbnailURL(jsonMedia.optString("preview_url"));
        // Every parse resets the downloaded flag to false, so a re-parsed block reports not
        // downloaded until something else sets it.
        block.setDownloaded(false);


        /**
         *  ADDING Survey
         *  only local collection is built and set on the block object
         */
        Collection<Survey> surveys = new ArrayList<>();
        // Surveys, personal surveys and offer planning tools always end up as a collection, which
        // is empty when their key is absent.
        if (jsonBlock.has("contentSurvey")) {
            JSONArray surveysNew = jsonBlock.optJSONArray("contentSurvey");
            for (int k = 0; k < surveysNew.length(); k++) {
                JSONObject jsonSurvey = surveysNew.getJSONObject(k);

                Survey survey = new Survey();

                survey.setId(jsonSurvey.getInt("id"));
                survey.setIdBlock(jsonSurvey.getInt("block_id"));
                survey.setSortId(jsonSurvey.optInt("sort_id", 100000));
                survey.setHeader(jsonSurvey.optString("header"));
                survey.setQuestion(jsonSurvey.getString("question"));
                survey.setExplanation(jsonSurvey.optString("explanatory"));
                survey.setAnswer(jsonSurvey.optString("answer"));
                // Any nonzero "check" marks the survey as checked; a missing value reads as 0.
                survey.setChecked(jsonSurvey.optInt("check", 0) != 0);
                survey.setBlock(block);

                surveys.add(survey);
            }

        }
        block.setSurveys(surveys);


        /**
         *  ADDING MY Survey
         */
        Collection<MySurvey> mySurveys = new ArrayList<>();
        if (jsonBlock.has("myContentSurvey")) {
            JSONArray surveysMy = jsonBlock.optJSONArray("myContentSurvey");
            for (int l = 0; l < surveysMy.length(); l++) {
                JSONObject jsonMySurvey = surveysMy.getJSONObject(l);

                // block type 5 marks a checklist
                boolean isChecklist = block.getTypeId() == 5;
                // Each personal survey is parsed by MySurveyParser and then tagged as a checklist
                // from the block's type, which setTypeId has already stored above.
                MySurvey mySurvey = MySurveyParser.parseMySurvey(jsonMySurvey);
                mySurvey.setChecklist(isChecklist);
                mySurvey.setBlock(block);

                mySurveys.add(mySurvey);
            }
        }
        block.setMySurveys(mySurveys);


        Collection<OfferPlanningTool> offerPlanningTools = new ArrayList<>();
        if(jsonBlock.has("contentOpt")) {
            JSONArray jsonOfferPlanningTools = jsonBlock.optJSONArray("contentOpt");
            for(int i=0; i<jsonOfferPlanningTools.length(); ++i){
                JSONObject jsonOfferPlanningTool = jsonOfferPlanningTools.getJSONObject(i);

                OfferPlanningTool offerPlanningTool = OfferPlanningToolParser.parseOfferPlanningTool(jsonOfferPlanningTool);
                offerPlanningTool.setBlock(block);

                offerPlanningTools.add(offerPlanningTool);
            }
        }
        block.setOfferPlanningTools(offerPlanningTools);

        //MyOfferPlanningTool
        if(jsonBlock.has("myOpt")) {
            // When present, "myOpt" must be an object; a value of another type throws a
            // JSONException.
            JSONObject jsonMyOfferPlanningTool = jsonBlock.getJSONObject("myOpt");

            MyOfferPlanningTool myOfferPlanningTool = MyOfferPlanningToolParser.parseMyOfferPlanningTool(jsonMyOfferPlanningTool);
            myOfferPlanningTool.setBlock(block);

            block.setMyOfferPlanningTool(myOfferPlanningTool);
        }

        //Decision making tool
        if(jsonBlock.has("contentDmt")) {
            JSONObject jsonDMT = jsonBlock.optJSONObject("contentDmt");
            // The parsed decision making tool and the block point at each other.
            DMT dmt =  DMTParser.parseDMT(jsonDMT);
            dmt.setBlock(block);
            block.setDmt(dmt);
        }

        return block;
    }
}
