/*
 * Each subclass describes its columns through getFields(), and the instance keeps one boxed value
 * per column in a single Object array, in the same order. The values move between that array and
 * SQLite cursors, ContentValues and Parcels by switching on each field's declared type. Static
 * helpers build content URIs from the provider authority and the table name, then insert, update,
 * query, count and delete through the ContentResolver. Other helpers create or extend the schema
 * for every class listed in CommonDbProvider.MODELS_CLASSES. Slot 0 is always the primary key, and
 * it holds -1 until a row id is assigned.
 */
package com.calvotor.common_lib.database;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.calvotor.common_lib.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The contract is positional: values[i] belongs to getFields()[i], and field 0 is the primary key
 * column named in the default "_id=?" selection. Every subclass needs a public no-argument
 * constructor, because the static helpers create instances through Class.newInstance().
 */
public abstract class Model implements Parcelable {
    /**
     * Holds one slot per entry of getFields(), in the same order. The Java type in each slot
     * follows the field's Types value, for example Integer for INT, Date for DATE and a List for
     * ARRAY_OF_STRING.
     */
    protected Object[] values;
    /**
     * Set to true by init(). It decides whether buildContentValues leaves out an id of -1, whether
     * CREATE TABLE adds "autoincrement", and it is part of the string hashed by getDBHash.
     */
    protected boolean IS_AUTOINCREMENT;

    /**
     * Each constant maps to a Java value type in values and to an SQL type in getType. DATE is
     * stored as the text of epoch milliseconds, and ARRAY_OF_STRING is stored as one text joined
     * with ";".
     */
    public enum Types {
        INT, LONG, STRING, BOOLEAN, FLOAT, DOUBLE, DATE, ARRAY_OF_STRING, BLOB
    }

    /**
     * Describes one column. isIndex marks the column for CREATE INDEX when the table is built or
     * when the column is added later.
     */
    public static class ModelField {
        String columnName;
        Types columnType;
        boolean isIndex;

        public ModelField(String fieldName, Types fieldType) {
            columnName = fieldName;
            columnType = fieldType;
            isIndex = false;
        }

        public ModelField(String fieldName, Types fieldType, boolean isIndexField) {
            columnName = fieldName;
            columnType = fieldType;
            isIndex = isIndexField;
        }
    }

    /**
     * init() calls the abstract getFields() from this constructor, so it runs before the
     * subclass's own field initializers. A getFields() that reads instance fields of the subclass
     * would see them still unset.
     */
    public Model() {
        init();
    }

    /**
     * init() must come first so the values array has its size before readFromParcel fills it in
     * the order writeToParcel wrote.
     */
    public Model(Parcel in) {
        init();
        readFromParcel(in);
    }

    /**
     * Sizes values from getFields() and fills default values by type. getFields() is called twice,
     * so it must return the same fields each time. Example: fields {_id INT, name STRING, created
     * DATE} give {-1, "", Date at epoch 0}.
     */
    public void init() {
        IS_AUTOINCREMENT = true;

        int fieldsCount = getFields().length;
        values = new Object[fieldsCount];

        // id stays -1 until the model is stored
        values[0] = -1;

        ModelField[] items = getFields();
        // Starts at 1 because slot 0 is already -1 as an Integer, whatever type field 0 declares.
        for (int i = 1; i < items.length; i++) {
            switch (items[i].columnType) {
                case INT:
                    values[i] = 0;
                    break;

                case LONG:
                    values[i] = 0L;
                    break;

                case STRING:
                    values[i] = "";
                    break;

                case BOOLEAN:
                    values[i] = false;
                    break;

                case FLOAT:
                    values[i] = 0.0f;
                    break;

                case DOUBLE:
                    values[i] = 0.0;
                    break;

                case DATE:
                    values[i] = longToDate(0L);
                    break;

                case ARRAY_OF_STRING:
                    values[i] = new ArrayList<String>();
                    break;

                // A null BLOB makes getBitmapField return null, and writeToParcel writes a length
                // of 0 for it.
                case BLOB:
                    values[i] = null;
                    break;

                // Cannot be reached with the current constants. It only fires if a constant is
                // added to Types without a case here.
                default:
                    throw new IllegalStateException("Wrong type");
            }
        }
    }

    public abstract ModelField[] getFields();

    public abstract String getTable();

    /**
     * Requires slot 0 to hold an Integer. The cast throws ClassCastException if readFromCursor or
     * a subclass stored a Long or a String there.
     */
    public Integer getId() {
        return (Integer) values[0];
    }

    public void setId(int id) {
        values[0] = id;
    }

    protected int getIntField(int numField) {
        return Utils.obj2int(values[numField]);
    }

    protected long getLongField(int numField) {
        return Utils.obj2long(values[numField]);
    }

    protected boolean getBoolField(int numField) {
        return Utils.obj2bool(values[numField]);
    }

    /**
     * Returns null when the slot is null or an empty array, when decoding fails (decodeByteArray
     * returns null), or when any Exception or OutOfMemoryError is thrown, including a
     * ClassCastException for a slot that is not a byte[]. Errors are printed, not passed on.
     */
    protected Bitmap getBitmapField(int numField) {
        Bitmap bmp = null;
        try {
            byte[] arr = (byte[]) values[numField];
            if (arr != null && arr.length != 0) {
                bmp = BitmapFactory.decodeByteArray(arr, 0, arr.length);
            }
        } catch (Exception | OutOfMemoryError e) {
            e.printStackTrace();
        }
        return bmp;
    }

    /**
     * Stores the bitmap as PNG bytes. PNG is lossless, so Bitmap.compress ignores the quality
     * value of 50 here. A null bitmap clears the slot.
     */
    protected void setBitmapField(int numField, Bitmap bmp) {
        if (bmp == null) {
            values[numField] = null;
            return;
        }

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 50, stream);
        values[numField] = stream.toByteArray();
    }

    /**
     * Copies slot by slot, so newModel's values array must be at least as long as this one. Lists,
     * Dates and byte arrays are copied as references and are shared by both models afterwards.
     */
    public void copyTo(Model newModel) {
        for (int i = 0; i < values.length; i++) {
            newModel.values[i] = this.values[i];
        }
    }

    // return empty string if is null
    protected String getStringValue(JSONObject object, String name) throws JSONException {
        // A missing key and an explicit JSON null are treated the same way.
        if (object.has(name) && !object.isNull(name)) {
            return object.getString(name);
        }
        return "";
    }

    /**
     * A missing key or a JSON null gives 0. JSONObject.getInt coerces numeric strings such as "12"
     * and throws JSONException for a value it cannot convert.
     */
    protected int getIntValue(JSONObject object, String name) throws JSONException {
        if (object.has(name) && !object.isNull(name)) {
            return object.getInt(name);
        }
        return 0;
    }

    /**
     * Reads only the row the cursor is on now and does not move the cursor. Returns null when the
     * class cannot be created through its no-argument constructor.
     */
    public static <T extends Model> T buildFromCursor(Cursor cursor, Class<T> typeOfClass) {
        T model = null;
        try {
            model = typeOfClass.newInstance();
            model.readFromCursor(cursor);
        } catch (InstantiationException | IllegalAccessException e) {
            e.printStackTrace();
        }
        return model;
    }

    /**
     * Matches columns by name, so a field whose column is not in the cursor (index -1) keeps its
     * current value. For example, a cursor with only _id and name leaves every other slot at its
     * init() default.
     */
    public void readFromCursor(Cursor cursor) {
        ModelField[] items = getFields();
        for (int i = 0; i < items.length; i++) {
            int index = cursor.getColumnIndex(items[i].columnName);
            if (index >= 0) {
                switch (items[i].columnType) {
                    case INT:
                        this.values[i] = cursor.getInt(index);
                        break;

                    case LONG:
                        this.values[i] = cursor.getLong(index);
                        break;

                    case STRING:
                        this.values[i] = cursor.getString(index);
                        break;

                    case BOOLEAN:
                        this.values[i] = (cursor.getInt(index) != 0);
                        break;

                    case FLOAT:
                        this.values[i] = cursor.getFloat(index);
                        break;

                    case DOUBLE:
                        this.values[i] = cursor.getDouble(index);
                        break;

                    // The text is parsed as epoch milliseconds, so "1500" gives a Date 1500 ms
                    // after the epoch. A NULL column or non-numeric text makes parseLong throw
                    // NumberFormatException, and the value falls back to the current time.
                    case DATE:
                        String stringDate = cursor.getString(index);
                        try {
                            this.values[i] = longToDate(Long.parseLong(stringDate));
                        } catch (NumberFormatException e) {
                            this.values[i] = new Date();
                        }
                        break;

                    // Reverses the ";" join done in buildContentValues, so "a;b" becomes [a, b].
                    // An element that contained ";" comes back as several elements. Arrays.asList
                    // returns a fixed-size list, so unlike the ArrayList from init(), adding to it
                    // throws UnsupportedOperationException.
                    case ARRAY_OF_STRING:
                        String str = cursor.getString(index);
                        String[] array = TextUtils.split(str, ";");
                        this.values[i] = Arrays.asList(array);
                        break;

                    case BLOB:
                        this.values[i] = cursor.getBlob(index);
                        break;

                    default:
                        throw new IllegalStateException("Wrong type");
                }
            }
        }
    }

    public ContentValues buildContentValues() {
        return buildContentValues(null);
    }

    /**
     * Column names in excludeFields are skipped. When IS_AUTOINCREMENT is set and the id is still
     * -1, field 0 is left out so the database assigns the key. A new model therefore yields fields
     * 1..n-1 only, and after setId(5) _id=5 is included too.
     */
    public ContentValues buildContentValues(HashSet<String> excludeFields) {
        ContentValues values = new ContentValues();

        int startIndex = 0;
        // The cast to Integer is evaluated only when IS_AUTOINCREMENT is true, because &&
        // short-circuits.
        if (IS_AUTOINCREMENT
                && ((Integer) (this.values[0])) == -1) {
            startIndex = 1;
        }

        ModelField[] items = getFields();
        for (int i = startIndex; i < items.length; i++) {
            if (excludeFields != null && excludeFields.contains(items[i].columnName)) {
                continue;
            }
            switch (items[i].columnType) {
                case INT:
                    values.put(items[i].columnName, Utils.obj2int(this.values[i]));
                    break;

                case LONG:
                    values.put(items[i].columnName, Utils.obj2long(this.values[i]));
                    break;

                case STRING:
                    values.put(items[i].columnName, Utils.obj2string(this.values[i]));
                    break;

                case BOOLEAN:
                    values.put(items[i].columnName, Utils.obj2bool(this.values[i]));
                    break;

                case FLOAT:
                    values.put(items[i].columnName, Utils.obj2float(this.values[i]));
                    break;

                case DOUBLE:
                    values.put(items[i].columnName, Utils.obj2double(this.values[i]));
                    break;

                // Written as the decimal string of getTime(), which is the form the DATE case in
                // readFromCursor parses back. An empty list in the ARRAY_OF_STRING case below
                // joins to "".
                case DATE:
                    values.put(items[i].columnName, Long.toString(((Date) this.values[i]).getTime()));
                    break;

                case ARRAY_OF_STRING:
                    List<String> list = (List) this.values[i];
                    String str = TextUtils.join(";", list);
                    values.put(items[i].columnName, str);
                    break;

                case BLOB:
                    values.put(items[i].columnName, (byte[]) this.values[i]);
                    break;

                default:
                    throw new IllegalStateException("Wrong type");
            }
        }
        return values;
    }

    /**
     * The fields must be read in the same order and with the same primitive calls as
     * writeToParcel. The order from getFields() is the whole wire format, so changing the fields
     * breaks parcels written before the change.
     */
    public void readFromParcel(Parcel parcel) {
        ModelField[] items = getFields();
        for (int i = 0; i < items.length; i++) {
            switch (items[i].columnType) {
                case INT:
                    this.values[i] = parcel.readInt();
                    break;

                case LONG:
                    this.values[i] = parcel.readLong();
                    break;

                case STRING:
                    this.values[i] = parcel.readString();
                    break;

                case BOOLEAN:
                    this.values[i] = (parcel.readInt() != 0);
                    break;

                case FLOAT:
                    this.values[i] = parcel.readFloat();
                    break;

                case DOUBLE:
                    this.values[i] = parcel.readDouble();
                    break;

                case DATE:
                    this.values[i] = longToDate(parcel.readLong());
                    break;

                case ARRAY_OF_STRING:
                    ArrayList<String> list = new ArrayList<>();
                    parcel.readStringList(list);
                    this.values[i] = list;
                    break;

                // The int written first by writeToParcel says how long the array is, and 0 stands
                // for both null and empty, so both come back as null. writeByteArray adds its own
                // length too, which readByteArray checks against the buffer sized here.
                case BLOB:
                    int size = parcel.readInt();
                    if (size > 0) {
                        byte[] readByte = new byte[size];
                        parcel.readByteArray(readByte);
                        this.values[i] = readByte;
                    } else {
                        this.values[i] = null;
                    }
                    break;

                default:
                    throw new IllegalStateException("Wrong type");
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Each slot is cast to its declared type, so a slot holding a different boxed type throws
     * ClassCastException. BOOLEAN is written as 1 or 0 and read back with != 0.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        ModelField[] items = getFields();
        for (int i = 0; i < items.length; i++) {
            switch (items[i].columnType) {
                case INT:
                    parcel.writeInt(getIntField(i));
                    break;

                case LONG:
                    parcel.writeLong(getLongField(i));
                    break;

                case STRING:
                    parcel.writeString(Utils.obj2string(this.values[i]));
                    break;

                case BOOLEAN:
                    parcel.writeInt((Boolean) this.values[i] ? 1 : 0);
                    break;

                case FLOAT:
                    parcel.writeFloat((Float) this.values[i]);
                    break;

                case DOUBLE:
                    parcel.writeDouble((Double) this.values[i]);
                    break;

                case DATE:
                    Date date = (Date) this.values[i];
                    parcel.writeLong(date.getTime());
                    break;

                case ARRAY_OF_STRING:
                    List<String> list = (List) this.values[i];
                    parcel.writeStringList(list);
                    break;

                // The length is written first so the reader can size its buffer. Null and empty
                // arrays both write only 0, with no array after it.
                case BLOB:
                    byte[] src = (byte[]) this.values[i];
                    if (src != null) {
                        parcel.writeInt(src.length);
                        if (src.length > 0) {
                            parcel.writeByteArray(src);
                        }
                    } else {
                        parcel.writeInt(0);
                    }
                    break;

                default:
                    throw new IllegalStateException("Wrong type");
            }
        }
    }

    /**
     * Gives the SQL type used by CREATE TABLE and ALTER TABLE. BOOLEAN uses integer because it is
     * stored as 0 or 1, and DATE and ARRAY_OF_STRING use text because buildContentValues writes
     * strings for them. SQLite derives affinity from the name, so "long" gets NUMERIC affinity.
     */
    private static String getType(Types columnType) {
        String res = "";
        switch (columnType) {
            case INT:
                res = "integer";
                break;
            case LONG:
                res = "long";
                break;
            case STRING:
                res = "text";
                break;
            case BOOLEAN:
                res = "integer";
                break;
            case FLOAT:
                res = "real";
                break;
            case DOUBLE:
                res = "real";
                break;
            case DATE:
                res = "text";
                break;
            case ARRAY_OF_STRING:
                res = "text";
                break;
            case BLOB:
                res = "blob";
                break;
            default:
                throw new IllegalStateException("Wrong type");
        }
        return res;
    }

    /**
     * Returns false if any slot from 1 upward is null, and slot 0 is not checked. A BLOB that was
     * never set and a STRING read from a NULL column (getString returns null) both make the model
     * invalid.
     */
    public boolean isValid() {
        ModelField[] items = getFields();
        for (int i = items.length - 1; i > 0; i--) {
            if (this.values[i] == null) {
                return false;
            }
        }
        return true;
    }

    public Uri buildUri() {
        return Uri.parse("content://" + CommonDbProvider.AUTHORITY + "/" + getTable());
    }

    public static Uri buildUri(String tableName) {
        return Uri.parse("content://" + CommonDbProvider.AUTHORITY + "/" + tableName);
    }

    public static <T extends Model> ModelCursorLoader<T> getLoader(Context context, Class<T> modelClass) {
        return getLoader(context, modelClass, null, null, null);
    }

    public static <T extends Model> ModelCursorLoader<T> getLoader(Context context, Class<T> modelClass, String selection, String sortOrder) {
        return getLoader(context, modelClass, selection, null, sortOrder);
    }

    /**
     * Creates a temporary model only to learn its URI. A null projection asks for all columns, and
     * ModelCreator is given the class so rows can be turned into models. Returns null when the
     * class cannot be instantiated.
     */
    public static <T extends Model> ModelCursorLoader<T> getLoader(Context context, Class<T> modelClass, String selection, String[] selectionArgs, String sortOrder) {
        ModelCursorLoader<T> loader = null;
        try {
            T newModel = modelClass.newInstance();
            Uri modelUri = newModel.buildUri();
            loader = new ModelCursorLoader<>(context,
                    modelUri,
                    null,
                    selection,
                    selectionArgs,
                    sortOrder,
                    new ModelCreator<>(modelClass));
        } catch (InstantiationException | IllegalAccessException e) {
            e.printStackTrace();
        }
        return loader;
    }

    /**
     * Every insert uses the table of the first model, and all inserts go in one applyBatch call.
     * Errors are printed, and the new row ids are not written back into the models.
     */
    public static <T extends Model> void putModelsToDB(ArrayList<T> models, Context context) {
        if (models == null ||
                models.size() == 0) {
            return;
        }
        Uri uri = buildUri(models.get(0).getTable());

        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        for (T model : models) {
            ContentValues values = model.buildContentValues();
            ops.add(ContentProviderOperation.newInsert(uri)
                    .withValues(values)
                    .build());
        }
        try {
            context.getContentResolver().applyBatch(CommonDbProvider.AUTHORITY, ops);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The default update key is the primary key. updateOrInsert* uses this with getSelectionArgs,
     * so a subclass can override both to match rows by another column.
     */
    protected String getSelection() {
        return "_id=?";
    }

    /**
     * A new model gives "-1", which matches no stored autoincrement row, so the update-or-insert
     * helpers take their insert path.
     */
    protected String[] getSelectionArgs() {
        return new String[]{String.valueOf(values[0])};
    }

    /**
     * Returns the new row id, parsed from the last path segment of the URI the provider returns;
     * for example .../table/42 gives 42. Returns -1 for a null model, an empty result, or any
     * exception, and failures are printed.
     */
    public static <T extends Model> int insertModelInDb(T model, Context context) {
        if (model == null) {
            return -1;
        }

        int res = -1;
        Uri uri = buildUri(model.getTable());

        try {
            ArrayList<ContentProviderOperation> ops = new ArrayList<>();

            ops.add(ContentProviderOperation.newInsert(uri)
                    .withValues(model.buildContentValues())
                    .build());

            ContentProviderResult[] results =
                    context.getContentResolver().applyBatch(CommonDbProvider.AUTHORITY, ops);

            if (results != null && results.length > 0) {
                ContentProviderResult providerResult = results[0];

                String lastSegment = providerResult.uri.getLastPathSegment();
                res = Integer.decode(lastSegment);

                // The id is written back only when slot 0 already holds an Integer, so models with
                // a String or Long key keep theirs.
                if (model.values[0] instanceof Integer) {
                    model.values[0] = res;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    public static <T extends Model> void updateOrInsertModelInDb(T model, Context context) {
        updateOrInsertModelInDbEx(model, context, null);
    }

    /**
     * Tries an update by getSelection() first, and inserts only if it changed 0 rows. The insert
     * uses the full buildContentValues() without excludeFields. Example: a new model with id -1
     * updates "_id=-1", which changes 0 rows, so it is inserted without _id; a returned .../7 then
     * sets the id to 7.
     */
    public static <T extends Model> void updateOrInsertModelInDbEx(T model, Context context, HashSet<String> excludeFields) {
        if (model == null) {
            return;
        }

        Uri uri = buildUri(model.getTable());

        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(ContentProviderOperation.newUpdate(uri)
                .withSelection(model.getSelection(), model.getSelectionArgs())
                .withValues(model.buildContentValues(excludeFields))
                .build());
        try {
            ContentProviderResult[] results =
                    context.getContentResolver().applyBatch(CommonDbProvider.AUTHORITY, ops);

            if (results != null && results.length > 0) {
                ArrayList<ContentProviderOperation> insertOps = new ArrayList<>();
                // There is only one operation in the batch, so at most one insert is queued.
                for (ContentProviderResult providerResult:results) {
                    if (providerResult.count == 0) {
                        insertOps.add(ContentProviderOperation.newInsert(uri)
                                .withValues(model.buildContentValues())
                                .build());
                    }
                }
                if (insertOps.size() > 0) {
                    results = context.getContentResolver().applyBatch(CommonDbProvider.AUTHORITY, insertOps);
                    if (results != null && results.length > 0) {
                        ContentProviderResult providerResult = results[0];

                        String lastSegment = providerResult.uri.getLastPathSegment();
                        int id = Integer.decode(lastSegment);

                        if (model.values[0] instanceof Integer) {
                            model.values[0] = id;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static <T extends Model> void updateOrInsertModelsInDb(Collection<T> models, Context context) {
        updateOrInsertModelsInDbEx(models, context, null);
    }

    /**
     * Sends every update in one batch, then pairs each result with a model by position in the
     * iteration order. The collection must therefore iterate in the same order on both passes.
     * Every model is written to the table of the first model.
     */
    public static <T extends Model> void updateOrInsertModelsInDbEx(Collection<T> models, Context context, HashSet<String> excludeFields) {
        if (models == null ||
                models.size() == 0) {
            return;
        }
        try {
            Uri uri = null;

            ArrayList<ContentProviderOperation> ops = new ArrayList<>();
            for (T model : models) {
                if (uri == null) {
                    uri = buildUri(model.getTable());
                }
                ops.add(ContentProviderOperation.newUpdate(uri)
                        .withSelection(model.getSelection(), model.getSelectionArgs())
                        .withValues(model.buildContentValues(excludeFields))
                        .build());
            }
            ContentProviderResult[] results =
                    context.getContentResolver().applyBatch(CommonDbProvider.AUTHORITY, ops);

            if (results != null && results.length > 0) {
                ArrayList<ContentProviderOperation> insertOps = new ArrayList<>();
                ArrayList<Model> insertModels = new ArrayList<>();
                // A positional counter that keeps models and results[] in step.
                int iModel = 0;
                for (Model model : models) {
                    if (iModel < results.length &&
                            results[iModel].count == 0) {
                        // uri is already set by the first loop, since models is not empty.
                        if (uri == null) {
                            uri = buildUri(model.getTable());
                        }
                        insertModels.add(model);
                        insertOps.add(ContentProviderOperation.newInsert(uri)
                                .withValues(model.buildContentValues())
                                .build());
                    }
                    iModel++;
                }
                if (insertOps.size() > 0) {
                    results = context.getContentResolver().applyBatch(CommonDbProvider.AUTHORITY, insertOps);
                    if (results != null) {
                        iModel = 0;
                        for (Model model : insertModels) {
                            // Insert results carry a URI and a null count, and that is how they
                            // are told apart here. Example: models A, B, C have update counts 1,
                            // 0, 0, so B and C are inserted, results[0] gives B's id and
                            // results[1] gives C's id.
                            if (iModel < results.length &&
                                    results[iModel].count == null) {
                                String lastSegment = results[iModel].uri.getLastPathSegment();
                                int id = Integer.decode(lastSegment);

                                if (model.values[0] instanceof Integer) {
                                    model.values[0] = id;
                                }
                            }
                            iModel++;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * For each registered class, runs CREATE TABLE and then, if any field is marked as an index,
     * one CREATE INDEX. A failure is printed and the loop goes on with the next class.
     */
    public static void createAllTables(SQLiteDatabase db) {
        for (int i = 0; i < CommonDbProvider.MODELS_CLASSES.size(); i++) {
            try {
                Class<? extends Model> cl = CommonDbProvider.MODELS_CLASSES.get(i);
                Model model = cl.newInstance();

                db.execSQL(model.buildCreateString());

                String indexes = model.buildIndexFieldsString();
                if (indexes != null) {
                    db.execSQL(indexes);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A table whose column set comes back null or empty is created with its index. Otherwise, each
     * field with no matching column gets ALTER TABLE ADD COLUMN, plus CREATE INDEX if it is an
     * index field. Columns are only ever added, so removing or retyping a field leaves the table
     * as it is.
     */
    public static void updateAllTables(SQLiteDatabase db) {
        for (int i = 0; i < CommonDbProvider.MODELS_CLASSES.size(); i++) {
            try {
                Class<? extends Model> cl = CommonDbProvider.MODELS_CLASSES.get(i);
                Model model = cl.newInstance();

                String tableName = model.getTable();
                HashSet<String> tableColums = getTableColums(db, tableName);
                if (tableColums == null ||
                        tableColums.size() == 0) {
                    // create table
                    try {
                        db.execSQL(model.buildCreateString());
                        String indexes = model.buildIndexFieldsString();
                        if (indexes != null) {
                            db.execSQL(indexes);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // if model change add column to table
                    for (int y = 0; y < model.getFields().length; y++) {
                        Model.ModelField field = model.getFields()[y];
                        if (!tableColums.contains(field.columnName)) {
                            try {
                                db.execSQL(model.getSqlForAddColumn(y));
                                // A failed ADD COLUMN or CREATE INDEX is printed, and the loop
                                // moves on to the next field.
                                if (field.isIndex) {
                                    db.execSQL(model.getSqlForCreateIndex(y));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads column names from the metadata of a query for all columns. If the query throws, for
     * example because the table does not exist, the error is dropped and null is returned, and
     * updateAllTables takes that to mean the table is missing.
     */
    private static HashSet<String> getTableColums(SQLiteDatabase db, String tableName) {
        Cursor c = null;
        HashSet<String> tableColums = null;
        try {
            c = db.query(tableName, null, null, null, null, null, null);
            String str[] = c.getColumnNames();
            tableColums = new HashSet<>(str.length);
            Collections.addAll(tableColums, str);
        } catch (Exception e) {
        }

        if (c != null) {
            c.close();
        }
        return tableColums;
    }

    /**
     * The match code for each table is its index in MODELS_CLASSES, and getTableByUriMatcher maps
     * the code back by the same index. The list order must therefore stay the same between the
     * two.
     */
    public static UriMatcher buildUriMatcher() {
        UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        for (int i = 0; i < CommonDbProvider.MODELS_CLASSES.size(); i++) {
            try {
                Class<? extends Model> cl = CommonDbProvider.MODELS_CLASSES.get(i);
                Model model = cl.newInstance();
                uriMatcher.addURI(CommonDbProvider.AUTHORITY, model.getTable(), i);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return uriMatcher;
    }

    /**
     * An index outside MODELS_CLASSES throws IndexOutOfBoundsException, which this catch does not
     * handle.
     */
    public static String getTableByUriMatcher(int modelNum) {
        String result = null;
        try {
            Class<? extends Model> cl = CommonDbProvider.MODELS_CLASSES.get(modelNum);
            Model model = cl.newInstance();
            result = model.getTable();
        } catch (InstantiationException | IllegalAccessException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Builds one model per row, starting from the first row, and always closes the cursor,
     * including when it has no rows. A null cursor gives an empty list. An entry is null when
     * buildFromCursor could not create the class.
     */
    public static <T extends Model> ArrayList<T> getModelsFromCursor(Cursor cursor, Class<T> modelClass) {
        ArrayList<T> models = new ArrayList<>();
        if (cursor == null) {
            return models;
        }

        if (!cursor.moveToFirst()) {
            cursor.close();
            return models;
        }

        do {
            T model = Model.buildFromCursor(cursor, modelClass);
            models.add(model);
        } while (cursor.moveToNext());

        cursor.close();

        return models;
    }

    /**
     * Queries the whole table with no selection or sort order. Any error leaves the list empty.
     */
    public static <T extends Model> ArrayList<T> getAllModelsFromDB(Context context, Class<T> modelClass) {
        ArrayList<T> models = new ArrayList<>();
        try {
            T model = modelClass.newInstance();
            Uri uri = model.buildUri();
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);

            models = getModelsFromCursor(cursor, modelClass);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return models;
    }

    /**
     * The COUNT(*) projection gives one row with one column, and that value is read from column 0.
     */
    public static <T extends Model> int getModelsCount(Context context, Class<T> modelClass) {
        int count = 0;
        try {
            T model = modelClass.newInstance();
            Uri uri = model.buildUri();
            Cursor cursor = context.getContentResolver().query(uri,
                    new String[]{"COUNT(*)"}, null, null, null);
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }

            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * The id is bound as a string to "_id=?". Returns the first match, or null if there is none.
     */
    public static <T extends Model> T getModelById(Context context, Class<T> modelClass, String id) {
        String query = "_id=?";
        ArrayList<T> models = getModelsByQuery(context, modelClass, query, new String[]{id});
        if (models != null && models.size() > 0) {
            return models.get(0);
        }
        return null;
    }

    public static <T extends Model> T getModelById(Context context, Class<T> modelClass, int id) {
        return getModelById(context, modelClass, Integer.toString(id));
    }

    public static <T extends Model> ArrayList<T> getModelsById(Context context, Class<T> modelClass, String id) {
        String query = "_id=?";
        return getModelsByQuery(context, modelClass, query, new String[]{id});
    }

    public static <T extends Model> ArrayList<T> getModelsByQuery(Context context, Class<T> modelClass, String query, String[] params) {
        return getModelsByQuery(context, modelClass, query, params, null);
    }

    /**
     * query is a WHERE clause without the word WHERE, and each "?" in it is bound in order from
     * params.
     */
    public static <T extends Model> ArrayList<T> getModelsByQuery(Context context, Class<T> modelClass, String query, String[] params, String sortOrder) {
        ArrayList<T> models = new ArrayList<>();
        try {
            T model = modelClass.newInstance();
            Uri uri = model.buildUri();
            Cursor cursor = context.getContentResolver().query(uri, null, query, params, sortOrder);

            models = getModelsFromCursor(cursor, modelClass);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return models;
    }

    /**
     * Like getModelsCount, but only rows matching query with params are counted.
     */
    public static <T extends Model> int countModelsByQuery(Context context, Class<T> modelClass, String query, String[] params) {
        int count = 0;
        try {
            T model = modelClass.newInstance();
            Uri uri = model.buildUri();
            Cursor cursor = context.getContentResolver().query(uri,
                    new String[]{"COUNT(*)"}, query, params, null);
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }

            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Passes no selection for each registered table, which asks the provider to delete every row.
     */
    public static void clearAllModels(Context context) {
        for (int i = 0; i < CommonDbProvider.MODELS_CLASSES.size(); i++) {
            try {
                Class<? extends Model> aClass = CommonDbProvider.MODELS_CLASSES.get(i);
                Model model = aClass.newInstance();
                context.getContentResolver().delete(model.buildUri(), null, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static <T extends Model> void deleteAllModelsFromDB(Context context, Class<T> modelClass) {
        try {
            T model = modelClass.newInstance();
            Uri uri = model.buildUri();
            context.getContentResolver().delete(uri, null, null);
        } catch (InstantiationException | IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    public static <T extends Model> void deleteModelsByQuery(Context context, Class<T> modelClass, String select, String[] selectArgs) {
        try {
            T model = modelClass.newInstance();
            Uri uri = model.buildUri();
            context.getContentResolver().delete(uri, select, selectArgs);
        } catch (InstantiationException | IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns the id into the selection argument according to its stored type, so a Long 12L becomes
     * "12". An Integer id, or any other type, goes through getId().
     */
    public static void deleteModel(Context context, Model model) {
        String selectArgs[];

        Object id = model.values[0];
        if (id instanceof String) {
            selectArgs = new String[]{(String) model.values[0]};
        } else if (id instanceof Long) {
            long num = (long) model.values[0];
            selectArgs = new String[]{Long.toString(num)};
        } else {
            selectArgs = new String[]{Integer.toString(model.getId())};
        }
        deleteModelsByQuery(context, model.getClass(), "_id=?", selectArgs);
    }

    /**
     * True only if both objects have the same concrete class and every slot, id included, is equal
     * by equals(). Dates compare by time and lists compare element by element.
     */
    public boolean isEqual(Model that) {
        boolean res = false;
        if (this.getClass() == that.getClass()) {
            res = true;
            for (int i = this.values.length - 1; i >= 0; i--) {
                if (!this.values[i].equals(that.values[i])) {
                    res = false;
                    break;
                }
            }
        }
        return res;
    }

    /**
     * Two null lists count as equal. One null list or different sizes count as not equal.
     * Otherwise each pair is compared with isEqual by position.
     */
    public static <T extends Model> boolean isArraysEqual(ArrayList<T> arr1, ArrayList<T> arr2) {
        boolean res = true;
        if (arr1 == null) {
            return arr2 == null;
        }

        if (arr2 == null ||
                arr1.size() != arr2.size()) {
            return false;
        }
        for (int i = arr1.size() - 1; i >= 0; i--) {
            if (!arr1.get(i).isEqual(arr2.get(i))) {
                res = false;
                break;
            }
        }
        return res;
    }

    /**
     * Builds one composite index over all index fields from position 1 upward, named table_INDEX.
     * Example: table users with index fields name and city gives "CREATE INDEX users_INDEX ON
     * users(name,city);". Returns null if no field is marked.
     */
    private String buildIndexFieldsString() {
        ArrayList<Integer> indexFields = new ArrayList<>();
        Model.ModelField[] modelFields = getFields();
        for (int i = 1; i < modelFields.length; i++) {
            if (modelFields[i].isIndex) {
                indexFields.add(i);
            }
        }
        if (indexFields.size() == 0) {
            return null;
        }

        StringBuilder sql = new StringBuilder();
        sql.append("CREATE INDEX ").append(getTable()).append("_INDEX ON ").append(getTable()).append("(");

        // Every entry except the last is followed by a comma, and the last one is appended after
        // the loop. This needs at least one entry, which the empty check above ensures.
        int i = 0;
        for (; i < indexFields.size() - 1; i++) {
            sql.append(modelFields[indexFields.get(i)].columnName + ",");
        }
        sql.append(modelFields[indexFields.get(i)].columnName);
        sql.append(");");
        return sql.toString();
    }

    /**
     * Field 0 becomes the primary key. Example with autoincrement and fields _id INT and name
     * STRING: "CREATE TABLE t ( _id integer primary key  autoincrement ,name text);". SQLite
     * accepts AUTOINCREMENT only on an INTEGER PRIMARY KEY, so field 0 must be INT in that case.
     */
    private String buildCreateString() {
        ModelField[] items = getFields();
        StringBuilder res = new StringBuilder();
        res.append("CREATE TABLE " + getTable() + " ( ");

        for (int i = 0; i < items.length; i++) {
            res.append(items[i].columnName + " " + getType(items[i].columnType));
            if (i == 0) {
                res.append(" primary key ");
                if (IS_AUTOINCREMENT) {
                    res.append(" autoincrement ");
                }
            }
            if (i != items.length - 1) {
                res.append(",");
            } else {
                res.append(");");
            }
        }
        return res.toString();
    }

    private static Date longToDate(Long l) {
        Date d = new Date();
        d.setTime(l);
        return d;
    }

    /**
     * Builds, for each registered class, "|" + table + the IS_AUTOINCREMENT flag + each field's
     * name, type constant and index flag, and hashes the result with Utils.md5. Example: table
     * users, true, and field _id INT not indexed give "|userstrue_idINTfalse". Any change to a
     * table, field or flag changes the hash. Returns "" if a class cannot be created.
     */
    public static String getDBHash() {
        String dbHash = "";
        try {
            StringBuilder model_str = new StringBuilder();
            for (int i = 0; i < CommonDbProvider.MODELS_CLASSES.size(); i++) {
                Class<? extends Model> cl = CommonDbProvider.MODELS_CLASSES.get(i);
                Model model = cl.newInstance();
                model_str.append("|" + model.getTable() + model.IS_AUTOINCREMENT);

                for (Model.ModelField field : model.getFields()) {
                    model_str.append(field.columnName + field.columnType + field.isIndex);
                }
            }
            dbHash = Utils.md5(model_str.toString());
        } catch (InstantiationException | IllegalAccessException e) {
            e.printStackTrace();
        }
        return dbHash;
    }

    /**
     * Adds the column with its type from getType and no default value, so rows that already exist
     * get NULL in it.
     */
    private String getSqlForAddColumn(int fieldNum) {
        ModelField field = getFields()[fieldNum];
        return "ALTER TABLE " + getTable() + " ADD COLUMN " + field.columnName + " " + getType(field.columnType);
    }

    private String getSqlForCreateIndex(int fieldNum) {
        ModelField field = getFields()[fieldNum];
        return "CREATE INDEX " + getTable() + "_INDEX ON " + getTable() + "(" + field.columnName + ");";
    }

    /**
     * Formats one slot for logging. An ARRAY_OF_STRING logs its own elements, one line each, and
     * returns only a separator line. A BLOB shows its length, with 0 for null. In the DATE
     * pattern, "hh" is the 12-hour clock.
     */
    private String getTextField(int i) {
        String res = null;

        ModelField field = getFields()[i];

        switch (field.columnType) {
            case INT:
                res = Integer.toString((Integer) values[i]);
                break;

            case LONG:
                res = Long.toString((Long) values[i]);
                break;

            case STRING:
                res = (String) values[i];
                break;

            case BOOLEAN:
                res = Boolean.toString((Boolean) values[i]);
                break;

            case FLOAT:
                res = Float.toString((Float) values[i]);
                break;

            case DOUBLE:
                res = Double.toString((Double) values[i]);
                break;

            case DATE:
                DateTimeFormatter formatter = DateTimeFormat.forPattern("dd-MM-yyyy / hh:mm:ss:SSS");
                res = formatter.print(((Date) values[i]).getTime());
                break;

            case ARRAY_OF_STRING:
                List<String> list = (List<String>) values[i];
                Utils.log(getFields()[i].columnName + "--------------");
                for (int j = 0; j < list.size(); j++) {
                    Utils.log(Integer.toString(j) + ": " + list.get(j));
                }
                res = "--------------";
                break;

            case BLOB:
                res = "array: " + (values[i] == null ? "0" : Integer.toString(((byte[]) values[i]).length));
                break;

            default:
                throw new IllegalStateException("Wrong type");
        }
        return res;
    }

    /**
     * Logs one "name: text" line per field, in getFields() order.
     */
    public void log() {
        ModelField[] items = getFields();
        for (int i = 0; i < items.length; i++) {
            Utils.log(items[i].columnName + ": " + getTextField(i));
        }
    }

    /**
     * Logs the prefix and the model count, then each model followed by a separator line.
     */
    public static void log(String prefix, List<Model> models) {
        Utils.log(prefix, "models count: " + models.size());
        for (Model item : models) {
            item.log();
            Utils.log("-------------------------------------------");
        }
    }

}
