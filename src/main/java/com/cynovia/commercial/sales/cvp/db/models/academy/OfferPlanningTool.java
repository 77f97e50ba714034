/*
 * Persists an offer planning tool that belongs to a Block, keeps its rows in a separate table, and
 * turns the tool into JSON. The type field selects one of three layouts: text, sample table or
 * editable table. toJson branches on that type to decide which attributes and values it writes.
 * getRows returns the eagerly loaded rows as an array ordered by sortId, and both toJson and
 * delete read rows through it. create, update and delete queue only row inserts and deletes on a
 * BulkBatch, never the tool row itself.
 */
package com.cynovia.commercial.sales.cvp.db.models.academy;

import android.widget.EditText;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.cynovia.commercial.sales.cvp.db.bulk.BulkBatch;
import com.cynovia.commercial.sales.cvp.db.academy.OfferPlanningToolDao;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "offerPlanningTool")
public class OfferPlanningTool extends OPT {
	/**
	 * The id is assigned by the caller rather than generated, so delete can look up the stored
	 * copy through OfferPlanningToolDao using the same id.
	 */
	@DatabaseField(id = true) int id;

	@DatabaseField int sortId;

	@DatabaseField(foreign = true, columnName = "block_id", index = true) Block block;

	@DatabaseField int type;

	@DatabaseField String label;

	@DatabaseField String text;

	@DatabaseField String leftColumnLabel;

	@DatabaseField String rightColumnLabel;

	@ForeignCollectionField(eager = true) Collection<OfferPlanningToolRow> rows;

	public static final int TEXT_OPT = 1;

	public static final int SAMPLE_TABLE_OPT = 2;

	public static final int EDITABLE_TABLE_OPT = 3;

	public OfferPlanningTool() {

	}

	public OfferPlanningTool(int id) {
		this.id = id;
	}

	@Override
	public String toString() {
		return "[OfferPlanningTool] id=" + id + ", sortId=" + sortId + ", type=" + type
				+ ", label=" + label + ", rowsCount=" + rows.size();
	}

	@Override
	public JSONObject toJson(Map<Integer, Map<OPTRow, EditText>> savedOPTList) throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("sort_id", getSortId());
		jsonObject.put("type_id", getType());
		JSONObject attr = new JSONObject();
		if (getType() == TEXT_OPT) {
			attr.put("text", getText());
		}
		
		attr.put("label", getLabel());
		
		if (getType() != TEXT_OPT) {
			attr.put("left_column_label", getLeftColumnLabel());
			attr.put("right_column_label", getRightColumnLabel());

			JSONArray attrRows = new JSONArray();
			for (OfferPlanningToolRow row : getRows()) {
				attrRows.put(row.toJson());
			}
			attr.put("rows", attrRows);
		}
		// attr is added as its serialized text rather than as a nested object, so it reaches the
		// receiver as a single string field.
		jsonObject.put("attr", attr.toString());

		if (getType() == EDITABLE_TABLE_OPT) {
			// This map is read only for editable tables, and it must hold this tool's id: a
			// missing key returns null, and the loop then dereferences it.
			Map<OPTRow, EditText> savedList = savedOPTList.get(getId());
			JSONArray valueRows = new JSONArray();
			// Values come out in the map's own iteration order, not in sortId order, and each
			// entry pairs the row's sortId with the text typed into its EditText.
			for (Map.Entry<OPTRow, EditText> entry : savedList.entrySet()) {
				JSONObject valueRow = new JSONObject();
				valueRow.put("sort_id", entry.getKey().getSortId());
				valueRow.put("placeholder", entry.getValue().getText().toString());
				valueRows.put(valueRow);
			}
			jsonObject.put("value", valueRows.toString());
		}
		return jsonObject;
	}

	public void create(BulkBatch batch) {
		for (OfferPlanningToolRow otpRow : rows) {
			batch.insert(otpRow);
		}
	}

	public void update(BulkBatch batch) {
		// Stored rows are removed first and the current ones inserted afterwards, so rows that
		// were dropped from this instance are deleted too.
		delete(batch);
		create(batch);
	}

	public void delete(BulkBatch batch) {
		// Deletion works on the stored copy, so it targets the rows already in the database rather
		// than the in-memory ones; if no stored copy exists, nothing is queued.
		OfferPlanningTool oldOPT = OfferPlanningToolDao.getById(getId());
		if (oldOPT != null) {
			for (OfferPlanningToolRow oldOPTRow : oldOPT.getRows()) {
				batch.delete(oldOPTRow);
			}
		}
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setSortId(int sortId) {
		this.sortId = sortId;
	}

	public void setBlock(Block block) {
		this.block = block;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setLeftColumnLabel(String leftColumnLabel) {
		this.leftColumnLabel = leftColumnLabel;
	}

	public void setRightColumnLabel(String rightColumnLabel) {
		this.rightColumnLabel = rightColumnLabel;
	}

	public void setRows(Collection<OfferPlanningToolRow> rows) {
		this.rows = rows;
	}

	@Override
	public int getId() {
		return id;
	}

	@Override
	public int getSortId() {
		return sortId;
	}

	public Block getBlock() {
		return block;
	}

	@Override
	public int getType() {
		return type;
	}

	@Override
	public String getLabel() {
		return label;
	}

	@Override
	public String getText() {
		return text;
	}

	@Override
	public String getLeftColumnLabel() {
		return leftColumnLabel;
	}

	@Override
	public String getRightColumnLabel() {
		return rightColumnLabel;
	}

	@Override
	public OfferPlanningToolRow[] getRows() {
		// Each call copies the rows into a fresh array sorted ascending by sortId, so sortIds
		// 3,1,2 become 1,2,3; the underlying collection keeps its own order.
		OfferPlanningToolRow[] rows_array = rows.toArray(new OfferPlanningToolRow[rows.size()]);
		Arrays.sort(rows_array, new Comparator<OfferPlanningToolRow>() {
			public int compare(OfferPlanningToolRow arg0, OfferPlanningToolRow arg1) {
				return arg0.getSortId() - arg1.getSortId();
			}
		});
		return rows_array;
	}
}
