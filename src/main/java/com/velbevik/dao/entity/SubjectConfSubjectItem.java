/*
 * Writes a subject's configuration item, its display flags and position, as one ZSUBJECTCONFITEM
 * row. Subject.bind sets the subject field to its own id and inserts this record before binding
 * itself, so the JSON subject value is replaced.
 */
package com.velbevik.dao.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.velbevik.dao.BindContext;
import com.velbevik.dao.config.SqlRecord;
import com.velbevik.dao.sqlite.StatementBinder;
import com.velbevik.tools.databind.NumericBooleanDeserializer;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class SubjectConfSubjectItem extends SqlRecord {

    /**
     * The four flags are nullable Boolean, so an absent key stays null rather than false until
     * bind converts it.
     */
    @JsonProperty("show_rating")
    @JsonDeserialize(using = NumericBooleanDeserializer.class)
    public Boolean showRating;

    @JsonProperty("subject_conf_id")
    public int subjectConfId;

    @JsonProperty("position")
    public int position;

    @JsonProperty("subject")
    public int subject;

    @JsonProperty("id")
    public int id;

    @JsonProperty("show_picture")
    @JsonDeserialize(using = NumericBooleanDeserializer.class)
    public Boolean showPicture;

    @JsonProperty("is_in_genius_fav")
    @JsonDeserialize(using = NumericBooleanDeserializer.class)
    public Boolean isInGeniusFav;

    @JsonProperty("show_on_map")
    @JsonDeserialize(using = NumericBooleanDeserializer.class)
    public Boolean showOnMap;

    @Override
    public final void bind(StatementBinder binder, int row, BindContext context) throws Exception {
        // Each flag becomes 1 only when it is present and true; null and false both give 0. For
        // example, a null showPicture stores 0 in ZSHOW_PICTURE.
        int showPictureT = showPicture != null && showPicture ? 1:0;
        binder.bindInt(1,showPictureT);
        binder.bindInt(2,subjectConfId);
        binder.bindInt(3,subject);
        int showRatingT = showRating != null && showRating ?1:0;
        binder.bindInt(4,showRatingT);
        int isInGeniusFavT = isInGeniusFav != null && isInGeniusFav ? 1:0;
        binder.bindInt(5,isInGeniusFavT);
        int showOnMapT = showOnMap != null && showOnMap ? 1:0;
        binder.bindInt(6,showOnMapT);
        // The own id goes to ZIDMTRIP and the position to ZPOSITION, the last two placeholders.
        binder.bindInt(7, id);
        binder.bindInt(8,position);
    }

    @Override
    public final String insertSql() {
        return "insert or replace into ZSUBJECTCONFITEM ( ZSHOW_PICTURE,ZSUBJECTCONF,ZSUBJECT,ZSHOW_RATING,ZIS_IN_GENIUS_FAV,ZSHOW_ON_MAP,ZIDMTRIP,ZPOSITION) VALUES (?,?,?,?,?,?,?,?)";
    }
}
