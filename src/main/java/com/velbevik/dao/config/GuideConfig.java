/*
 * holds a guide index read from JSON by Jackson and drives the bolts task chains that download
 * each listed file and import it into the local database. sync compares the stored download
 * records with the index timestamp, imports the language configuration, then starts a chain from
 * the resolved language codes through SubjectTask, GroupInfo and SyncFinisher. The static helpers
 * each take the previous Task as their last argument and read its result, either a downloaded JSON
 * string or a language code array, before writing entities through a BindContext. Progress is
 * shared through the totalEstimate array: index 0 accumulates the estimated step count and index 1
 * counts finished steps. Both are reported to a CancelCheck, which is also polled between steps to
 * stop early.
 */
package com.velbevik.dao.config;

import bolts.Task;
import bolts.TaskCompletionSource;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velbevik.dao.BindContext;
import com.velbevik.dao.entity.ActiveItem;
import com.velbevik.dao.entity.Article;
import com.velbevik.dao.entity.ArticleCategory;
import com.velbevik.dao.entity.ArticleCategoryLanguage;
import com.velbevik.dao.entity.ArticleContent;
import com.velbevik.dao.entity.Clearing;
import com.velbevik.dao.entity.ConfItem;
import com.velbevik.dao.entity.Currency;
import com.velbevik.dao.entity.DownloadItem;
import com.velbevik.dao.entity.LanguageConf;
import com.velbevik.dao.entity.PeriodType;
import com.velbevik.dao.entity.Poi;
import com.velbevik.dao.entity.PoiRelation;
import com.velbevik.dao.entity.PriceCategory;
import com.velbevik.dao.entity.ScreenItem;
import com.velbevik.dao.entity.SortKey;
import com.velbevik.dao.entity.Source;
import com.velbevik.dao.entity.StationName;
import com.velbevik.dao.entity.StreetName;
import com.velbevik.dao.entity.Subject;
import com.velbevik.dao.entity.Tag;
import com.velbevik.dao.entity.Translation;
import com.velbevik.dao.entity.VoyageEntity;
import com.velbevik.dao.entity.sync.CityFilterQuery;
import com.velbevik.dao.services.CancelCheck;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Diagnostics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Index of a guide: the downloadable configuration files of the guide
 * and their synchronisation into the local database.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GuideConfig {

    /**
     * the main file; runMainSync downloads it and hands its content to a MainImporter before the
     * active state and the cities are updated.
     */
    @JsonProperty("main")
    public ConfigFile main;
    
    /**
     * passed, with the language codes, to the multi-language CityFilterQuery.build overload
     * together with a guide poi importer and TripClauses.
     */
    @JsonProperty("guide_pois")
    public GuideNode guide_pois;
    
    /**
     * downloaded only when syncCities runs with isPreview set; otherwise only a download record
     * named "preview_pois" is stored for it.
     */
    @JsonProperty("preview_pois")
    public ConfigFile preview_pois;
    
    /**
     * imported through a GuideManager step in syncCities, which is skipped when the CancelCheck is
     * no longer active.
     */
    @JsonProperty("poi_relations")
    public ConfigFile poi_relations;
    
    /**
     * built per language code with a CityAreaBinder and an AncillaryCleaner as the two import
     * steps.
     */
    @JsonProperty("articles")
    public GuideNode articles;

    /**
     * downloaded once per run under the record name "currency" with no language, city or subject.
     */
    @JsonProperty("currency")
    public ConfigFile currency;

    /**
     * city configurations keyed by city id
     */
    @JsonProperty("cities")
    public HashMap<String, CityConfig> cities;

    /**
     * keyed by language code; syncCities looks up each requested code, and a missing map or entry
     * passes a null file to the query builder.
     */
    @JsonProperty("languages")
    public HashMap<String, ConfigFile> languages;

    /**
     * compared by DownloadRecord.isOutdated against the stored "index" record to decide whether
     * sync may return without doing anything.
     */
    @JsonProperty("timestamp")
    public long timestamp;

    /**
     * imported by syncConfigurations with a conf importer and a per-language importer.
     */
    @JsonProperty("price_category_conf")
    public GuideNode price_category_conf;

    @JsonProperty("tag_conf")
    public GuideNode tag_conf;

    /**
     * an array, unlike the other config nodes; syncConfigurations builds one query per element and
     * skips the step when the array is null.
     */
    @JsonProperty("sort_key_conf")
    public GuideNode sort_key_conf[];

    @JsonProperty("screen_item_conf")
    public GuideNode screen_item_conf;

    @JsonProperty("subject_conf")
    public GuideNode subject_conf;

    @JsonProperty("source_conf")
    public GuideNode source_conf;

    /**
     * its id is used as the record id of the "language_conf" download, or -1 when the node is
     * absent.
     */
    @JsonProperty("language_conf")
    public GuideNode languageConf;
    
    @JsonProperty("article_category_conf")
    public GuideNode articleCategoryConf;
    
    /**
     * imported by syncConfigurations with a PeriodTypeImporter and a per-language
     * PeriodTypeLanguageImporter.
     */
    @JsonProperty("period_type_conf")
    public GuideNode period_type_conf;

    /**
     * performs synchronisation of the configuration files of this guide,
     * skipping the run when the local records are up to date
     *
     * long runs stop as soon as the passed {@code CancelCheck} reports
     * that it is no longer active
     *
     * @param code language codes to query assets for
     * @param tripContext the data context
     * @param check checked for cancellation and used to report progress
     */
    public final void sync(String[] code, String serverURL, String sessionToken, BindContext tripContext, boolean isMainPass , boolean isPreshow , boolean isServerReachable , boolean isLocalOnly , CancelCheck check , DownloadItem item , String service , double[] totalEstimate ) throws Exception {
        // the download records of this server, keyed by DownloadRecord.key(); the same map is
        // passed to every query so each step can look up and update its own record.
        HashMap<String, DownloadRecord> records = tripContext.database.loadDownloads( serverURL );
        // returns early only when the run is not local-only, the database reports all columns true
        // for this server, and the "index" record is not outdated against timestamp; otherwise the
        // whole chain is rebuilt.
        if( !isLocalOnly && tripContext.database.hasAllColumnsTrue(serverURL, isLocalOnly, isServerReachable) && !DownloadRecord.isOutdated(records, timestamp, -1, "index", "", -1, -1 , isLocalOnly, serverURL) ) return;
        
        // starts the language configuration chain: download, import by a LanguageImporter, a
        // context step, then the record step carrying the node id. sync does not wait for it and
        // continues at once.
        CityFilterQuery.build(languageConf, sessionToken, records, languageConf!=null ? languageConf.id : -1, "language_conf", false, "", tripContext)
            .onSuccessTask(new LanguageImporter(tripContext))
            .continueWithTask(CityFilterQuery.build(tripContext))
            .continueWithTask(CityFilterQuery.build(languageConf, languageConf!=null ? languageConf.id : -1, "language_conf", -1, -1, false, "", tripContext, records));

        // a source whose result is set right away, so the continuation chain below starts from an
        // already completed task carrying the resolved names.
        TaskCompletionSource paramTask = new TaskCompletionSource();
        try {
            // the names resolved for the requested codes become the task result that SubjectTask
            // receives through onSuccessTask.
            paramTask.setResult(tripContext.database.resolveNames(code, serverURL));
            // GroupInfo and SyncFinisher are attached with continueWith, so in bolts they run
            // whether or not the preceding step failed, while SubjectTask runs only on success.
            paramTask.getTask()
                    .onSuccessTask(new SubjectTask(this, records, sessionToken, isPreshow, tripContext, isServerReachable, serverURL, check, item, service, totalEstimate))
                    .continueWith(new GroupInfo(tripContext, serverURL))
                    .continueWith(new SyncFinisher(this, check, records, serverURL, sessionToken, tripContext, isMainPass, false, isServerReachable, isPreshow, false, false, item , service , totalEstimate));
                }
        catch(Exception ex) {
            // reached when resolveNames throws; setResult never happened and no continuation was
            // attached, so the error is recorded on a task nobody observes.
            paramTask.setError(ex);
        }
    }

    /**
     * downloads and imports the city, poi, language, currency, article,
     * relation and street/station name files of the guide
     *
     * stops early when the passed {@code CancelCheck} is no longer active
     */
    final Task syncCities( HashMap records , String[] code,  String serverURL, String sessionToken, BindContext tripContext, boolean isPreview , boolean isMainPass , boolean isPreshow , boolean isServerReachable , boolean isLocalOnly , CancelCheck check , DownloadItem item , String service , double[] totalEstimate ) throws Exception {
 
        // never reassigned, so every return of this method yields null.
        Task rtnVal = null;
        // reports progress once before any work, using the counts the caller has accumulated so
        // far.
        if( (check!=null) && (item!=null) ) {
            check.updateProgress(totalEstimate, service, item);
        }
        // the city loop is skipped only when the server is reachable and the run is local-only, or
        // when the index lists no cities.
        if( (cities != null) && (!isServerReachable || !isLocalOnly) ){
            // subject ids for this server, filtered by the preshow flag; each city is synchronised
            // once per subject id.
            ArrayList<Integer> cityIds = tripContext.database.getSubjectIds(serverURL, isPreshow);
            if(totalEstimate!=null){
                // adds one step per city and subject pair, e.g. 3 cities and 4 subject ids add 12,
                // matching the single increment per subject below.
                totalEstimate[0] = totalEstimate[0] + (cities.entrySet().size() * cityIds.size());
            }
            Iterator<Map.Entry<String, CityConfig>> index = cities.entrySet().iterator();
            while (index.hasNext()) {
                Map.Entry<String, CityConfig> city = index.next();
                if(check!=null) {
                    // cancellation before a city returns at once and skips every later file of
                    // this method.
                    if(!check.isActive()) {
                        return null;
                    }
                }
                CityConfig cityConfig = city.getValue();
                String location_json = city.getKey();

                if( cityIds != null ) {
                    // an empty subject list makes every city skip, so no city file is queried.
                    if( cityIds.isEmpty() ){
                        continue;
                    }
                
                    // the map key must be a decimal city id; a non-numeric key throws
                    // NumberFormatException out of syncCities.
                    Integer city_id = Integer.valueOf(location_json);
                    // one Diagnostics instance shared by the area, poi and popularity callbacks of
                    // this city.
                    Diagnostics cityQueryCounter = new Diagnostics();

                    // null entries in the subject list are skipped without counting a progress
                    // step.
                    for (Integer subject : cityIds) {
                        if(subject != null){

                            if(check!=null) {
                                if(!check.isActive()) {
                                    // break ends only this city's subject loop; the check at the
                                    // top of the next city then returns.
                                    break;
                                }
                            }
                            if((check != null) && (item!=null )){
                                // one finished step per subject, counted only when both a check
                                // and an item are given, matching the estimate added above.
                                totalEstimate[1] = totalEstimate[1] + 1;
                                check.updateProgress(totalEstimate, service, item);
                            }
                            // the subject configuration is looked up by the decimal string of the
                            // subject id; a missing entry leaves subjectConf null and every query
                            // below gets null or -1.
                            GuideNode subjectConf = cityConfig.subjects.get(subject.toString());
                            for (String code1 : code) {
                                if(check!=null) {
                                    if(!check.isActive()) {
                                        // leaves the language loop only; the check after the loop
                                        // then ends the subject loop.
                                        break;
                                    }
                                }
                                // the area file for this language, or null when the city has no
                                // configuration for the subject.
                                ConfigFile locCtx = subjectConf != null ? subjectConf.fileFor(code1) : null;

                                // downloads the city's area file for this subject and language,
                                // imports it with CityAreaTask, then runs the record step with the
                                // same ids.
                                CityFilterQuery.build(locCtx, sessionToken, records, subjectConf != null ? subjectConf.id : -1, "cities", code1, city_id.intValue(), subject.intValue(), false, serverURL, tripContext)
                                    .onSuccessTask(new CityAreaTask(cityQueryCounter, location_json, city_id, subject, code1, tripContext))
                                    .continueWithTask(CityFilterQuery.build(locCtx, subjectConf != null ? subjectConf.id : -1, "cities", code1, city_id.intValue(), subject.intValue(), false, serverURL, tripContext, records));
                            }

                            if(check!=null) {
                                if(!check.isActive()) {
                                    break;
                                }
                            }
                            // -1 stands for no subject configuration and is used both for the
                            // record and for the queries below.
                            int subjectMaybeLinkID = subjectConf != null ? subjectConf.id : -1;
                            // describes the main poi file of this city and subject; its key is
                            // looked up in records and the record itself is passed to the poi
                            // query.
                            DownloadRecord checkRecord = DownloadRecord.create( subjectMaybeLinkID, "cities", null, city_id.intValue(), subject.intValue(), true, serverURL);

                            // only when the file was downloaded before but the configuration now
                            // has no valid main URL are the pois of this city and subject
                            // deactivated; failures of that step are ignored.
                            if( records.containsKey(checkRecord.key()) ) {
                                if( (subjectConf == null) || (subjectConf.urlMain == null) || !subjectConf.urlMain.isValid()){
                                    try {
                                        Poi.deactivatePois( !AppUtils.isBlank(location_json) ? city_id.intValue() : -1, subject.intValue(), tripContext);
                                    } catch(Exception ex) {

                                    }
                                }
                            }
                            // downloads the main poi file and imports it with CityPoiCallback,
                            // which also receives the CancelCheck.
                            CityFilterQuery.build(subjectConf != null ? subjectConf.urlMain : null, sessionToken, records, checkRecord, tripContext)
                                    .onSuccessTask(new CityPoiCallback(cityQueryCounter, location_json, city_id, subject, tripContext, check))
                                    .continueWithTask(CityFilterQuery.build(subjectConf, subjectConf != null ? subjectConf.id : -1, "cities", city_id.intValue(), subject.intValue(), true, serverURL, tripContext, records));
                            // the popularity file uses its own record name "poi_popularities" with
                            // no language, and is imported by a PopularityImporter sharing the
                            // city's Diagnostics.
                            CityFilterQuery.build(subjectConf != null ? subjectConf.poiPopularities : null, sessionToken, records, subjectConf != null ? subjectConf.id : -1, "poi_popularities", null, city_id.intValue(), subject.intValue(), true, serverURL, tripContext)
                                    .onSuccessTask(new PopularityImporter(cityQueryCounter, tripContext))
                                    .continueWithTask(CityFilterQuery.build(subjectConf != null ? subjectConf.poiPopularities : null, subjectConf != null ? subjectConf.id : -1, "poi_popularities", null, city_id.intValue(), subject.intValue(), true, serverURL, tripContext, records));
                        }
                    }
                }
            }
        }
        
        // one step is counted for each group of files below, whether or not the group does any
        // work.
        if( (check!=null) && (item!=null) ) {
            totalEstimate[1] = totalEstimate[1] + 1;
            check.updateProgress(totalEstimate, service, item);
        }
        
        // guide pois are queried for all requested codes through the multi-language overload.
        CityFilterQuery.build( records , guide_pois, "guide_pois", "", code, new GuidePoiImporter( tripContext ) , new TripClauses(tripContext) , sessionToken, tripContext);
        
        if( (check!=null) && (item!=null) ) {
            totalEstimate[1] = totalEstimate[1] + 1;
            check.updateProgress(totalEstimate, service, item);
        }
        
        // without preview a download record for preview_pois is stored, stamped with the current
        // Unix time and with city and subject -1, instead of downloading the file; insert or flush
        // failures are ignored.
        if(!isPreview){
            try {
                DownloadRecord preview_not_found = new DownloadRecord();
                preview_not_found.timestamp = AppUtils.currentUnixSeconds();
                preview_not_found.language = "";
                // always false here because this branch runs only when isPreview is false.
                preview_not_found.isMain = isPreview;
                preview_not_found.cityId = -1;
                preview_not_found.subjectId = -1;
                preview_not_found.file = "preview_pois";
                preview_not_found.sku = serverURL;
                tripContext.insert( preview_not_found, -1 );
                tripContext.flush();
            }
            catch(Exception e) {
                
            }
        }
        else{
            // in preview mode the preview poi file is downloaded and imported by GuideNames with
            // the preview flag.
            CityFilterQuery.build( preview_pois, sessionToken, records, -1, "preview_pois", null, -1, -1, false, serverURL, tripContext)
                .onSuccessTask(new GuideNames( serverURL, tripContext, isPreview ))
                .continueWithTask(CityFilterQuery.build(tripContext))
                .continueWithTask(CityFilterQuery.build(preview_pois, -1, "preview_pois", null, -1, -1, false, serverURL, tripContext, records));
        }
        
        if( (check!=null) && (item!=null) ) {
            totalEstimate[1] = totalEstimate[1] + 1;
            check.updateProgress(totalEstimate, service, item);
        }
        
        // one languages file per requested code, queried in the order of the array.
        int languageRecords = code.length;
        for(int index=0;index<languageRecords;index++){
            String code1 = code[index];
            if((check!=null)) {
                if(!check.isActive()) {
                    // cancellation between languages returns before currency, articles, relations
                    // and transport names.
                    return rtnVal;
                }
            }
            // null when the index has no languages map or no entry for this code.
            ConfigFile langctx = languages != null ? languages.get(code1) : null;
            // each language file is imported through a CurrencyStep2 step that also receives the
            // CancelCheck.
            CityFilterQuery.build(langctx, sessionToken, records, -1, "languages", code1, -1, -1, true, serverURL, tripContext)
                .onSuccessTask(new CurrencyStep2(tripContext, check))
                .continueWithTask(CityFilterQuery.build(tripContext))
                .continueWithTask(CityFilterQuery.build(langctx, -1 , "languages", code1, -1, -1, true, serverURL, tripContext , records));
        }
        
        if( (check!=null) && (item!=null) ) {
            totalEstimate[1] = totalEstimate[1] + 1;
            check.updateProgress(totalEstimate, service, item);
        }
        
        // with no check given the step always runs; with one it runs only while active.
        if( (check==null) || check.isActive() ) {
            CityFilterQuery.build(currency, sessionToken, records, -1, "currency", null, -1, -1, false, serverURL, tripContext)
                .onSuccessTask(new CurrencyStep( tripContext ))
                .continueWithTask(CityFilterQuery.build(tripContext))
                .continueWithTask(CityFilterQuery.build(currency, -1, "currency", null, -1, -1, false, serverURL, tripContext, records));
        }
        if( (check!=null) && (item!=null) ) {
            totalEstimate[1] = totalEstimate[1] + 1;
            check.updateProgress(totalEstimate, service, item);
        }
        
        if( (check==null) || check.isActive() ) {
            // articles are queried for all codes, with CityAreaBinder and AncillaryCleaner as the
            // conf and language importers.
            CityFilterQuery.build(records , articles, "articles", serverURL, code, new CityAreaBinder( tripContext ), new AncillaryCleaner( serverURL , tripContext ), sessionToken, tripContext);
        }
        if( (check!=null) && (item!=null) ) {
            totalEstimate[1] = totalEstimate[1] + 1;
            check.updateProgress(totalEstimate, service, item);
        }
        
        if( (check==null) || check.isActive() ) {
            // imported by GuideManager, then a context step and the record step for
            // "poi_relations".
            CityFilterQuery.build( poi_relations, sessionToken, records, -1, "poi_relations", null, -1, -1, false, serverURL, tripContext)
                .onSuccessTask(new GuideManager( tripContext ))
                .continueWithTask(CityFilterQuery.build(tripContext))
                .continueWithTask(CityFilterQuery.build(poi_relations, -1, "poi_relations", null, -1, -1, false, serverURL, tripContext, records));
        }
        
        // last cancellation point before the transport name files.
        if((check!=null)) {
            if(!check.isActive()) {
                return rtnVal;
            }
        }
        
        try{
            // the street file URL is taken from index 0 and the station file URL from index 1;
            // both are used only when the array has at least two entries and the run is not a
            // preshow.
            String[] streetCheck = tripContext.database.getTransportUrls(serverURL, isMainPass);
            if((check!=null)) {
                if(!check.isActive()) {
                    return rtnVal;
                }
            }
            if( (check!=null) && (item!=null) ) {
                // report a copy holding the count before this step
                double[] progress = new double[2];
                progress[0] = totalEstimate[0];
                // post-increment reports the count before this step while advancing the shared
                // one, e.g. totalEstimate {20, 7} reports {20, 7} and leaves {20, 8}.
                progress[1] = totalEstimate[1]++;
                check.updateProgress(progress, service, item);
            }
            
            // a fresh ConfigFile on each run; importStreetNames sets its timestamp after a
            // non-blank import, and the same object is passed to the record step of this chain.
            ConfigFile streetFile = new ConfigFile();
            streetFile.url = (streetCheck != null) && (streetCheck.length > 1) && !isPreshow ? streetCheck[0] : null;
            
            // a null URL is still passed to the query builder, with the "street_names" record
            // name.
            CityFilterQuery.build( streetFile, sessionToken, records, -1, "street_names", null, -1, -1, false, serverURL, tripContext)
                .onSuccessTask(new StreetNameImporter( serverURL, tripContext, streetFile))
                .continueWithTask(CityFilterQuery.build(tripContext))
                .continueWithTask(CityFilterQuery.build(streetFile, -1, "street_names", null, -1, -1, false, serverURL, tripContext, records));
            
            if((check!=null)) {
                if(!check.isActive()) {
                    return rtnVal;
                }
            }
            
            // same copy-and-advance reporting as for the street names.
            if( (check!=null) && (item!=null) ) {
                double[] progress = new double[2];
                progress[0] = totalEstimate[0];
                progress[1] = totalEstimate[1]++;
                check.updateProgress(progress, service, item);
            }
            
            
            // built like the street file but from the second URL, with the record name
            // "station_names".
            ConfigFile stationFile = new ConfigFile();
            stationFile.url = (streetCheck != null) && (streetCheck.length > 1) && !isPreshow ? streetCheck[1] : null;
            
            // any exception while building these two chains is ignored, and the method still
            // returns null.
            CityFilterQuery.build( stationFile, sessionToken, records, -1, "station_names", null, -1, -1, false, serverURL, tripContext)
                .onSuccessTask(new StationNameImporter( serverURL, tripContext, stationFile))
                .continueWithTask(CityFilterQuery.build(tripContext))
                .continueWithTask(CityFilterQuery.build(stationFile, -1, "station_names", null, -1, -1, false, serverURL, tripContext, records));
        }
        catch( Exception e ){
            
        }
        // null on every path, including the early returns on cancellation.
        return rtnVal;
    }

    /**
     * replaces the stored voyages with the ones of the downloaded main file
     */
    static Task storeVoyage( BindContext target , Task paramTask) throws Exception {
        // the clearing query runs first so the insert below replaces the stored voyages; a failure
        // here is ignored and the insert still runs.
        try {
            String query = Clearing.query();
            target.execSQL(query);
        }
        catch(Exception e){
            
        }
        try {
            // the previous task's result must be the main file's JSON string; an insert failure is
            // rethrown so the task fails.
            target.insertJson( (String)paramTask.getResult(), VoyageEntity.class);
        }
        catch( Exception e ){
            throw e;
        }
        // the returned null becomes the result of the continuation.
        return null;
    }

    /**
     * sets the active state of the subjects and ancillaries of the guide
     * from the active items of the main voyage, then hides the active pois
     * whose category is not part of the guide's subject configuration
     *
     * @param context database context to execute all updates with
     * @param isMainVoyage is a main voyage
     * @param isLocalOnly is a local-only action
     * @param guide sku of the guide
     */
    static Task updateActiveState( BindContext context, boolean isMainVoyage, boolean isLocalOnly, String guide) throws Exception {
        // escape quotes for the SQL literals below
        guide = guide != null ? guide.replace("'", "''") : null;
        
        // with a main voyage and a non-local run, the active flags follow the active items of the
        // main voyage; otherwise subjects are only switched on.
        if(isMainVoyage && !isLocalOnly){
            try{
                // activates every inactive subject only when no voyage marked main exists, or its
                // id is null, because ifnull then yields -1.
                String deactivateAllSubjects = " update zsubject set zisactive=1 where zisactive!=1  and ifnull( ( select zvoyage.zidmtrip FROM zvoyage WHERE zvoyage.zismain=1 LIMIT 1),-1)==-1 ";
                context.execSQL( deactivateAllSubjects );
            }
            catch(Exception e){
                
            }

            // a failure in any statement of this block returns null before the poi hiding step at
            // the end runs.
            try{
                // when a main voyage with a positive id exists, deactivates the subjects listed in
                // the guide's subject configuration so only those referenced below become active
                // again.
                String deactivateUnreferencedSubject = "update zsubject set zisactive=0  "
                                                       + "where  zisactive=1  and zsubject.zidmtrip in ( "
                                                       + "select distinct ZSUBJECTCONFITEM.zsubject from zguide  left join ZSUBJECTCONFITEM on ZSUBJECTCONFITEM.ZSUBJECTCONF=ZGUIDE.ZSUBJECTCONF "
                                                       + " left join zsubject on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject "
                                                       + " where ZGUIDE.zsku='"+guide+"' ) and ifnull( ( select zvoyage.zidmtrip FROM zvoyage WHERE zvoyage.zismain=1 LIMIT 1),-1)>0 ";

                context.execSQL( deactivateUnreferencedSubject );

                // every active ancillary is switched off first so that the next statement leaves
                // active only those referenced by the main voyage.
                String deactivateUnreferencedAncillary = "update zAncillary set zisactive=0 where zisactive=1 ";
                context.execSQL( deactivateUnreferencedAncillary );

                context.flush();

                // reactivates ancillaries listed as active items of the first main voyage with the
                // ancillary item type.
                String activateReferencedAncillary = " update ZANCILLARY "
                                                     + "set ZISACTIVE=1 "
                                                     + "WHERE ZIDMTRIP IN ( "
                                                     + "select ZACTIVEITEM.ZIDMTRIP FROM ZACTIVEITEM WHERE ZVOYAGEID IN "
                                                     + "( select zvoyage.zidmtrip FROM zvoyage WHERE zvoyage.zismain=1 LIMIT 1) "
                                                     + "AND ZISACTIVE=1 "
                                                     + "AND ZACTIVEITEMTYPE='" + ActiveItem.typeAncillary + "' )" ;

                context.execSQL( activateReferencedAncillary );

                // reactivates subjects listed as active subject items of the main voyage, after
                // the guide's subjects were switched off above.
                String activateTripSubject = " update ZSUBJECT "
                                     + "set ZISACTIVE=1 "
                                     + "WHERE ZIDMTRIP IN ( "
                                     + "select ZACTIVEITEM.ZIDMTRIP FROM ZACTIVEITEM WHERE ZVOYAGEID IN "
                                     + "( select zvoyage.zidmtrip FROM zvoyage WHERE zvoyage.zismain=1 LIMIT 1) "
                                     + "AND ZISACTIVE=1 "
                                     + "AND ZACTIVEITEMTYPE='" + ActiveItem.typeSubject +"')";
                context.execSQL( activateTripSubject );

                context.flush();

                // must run after the ancillary update: the guide's subjects tied to an ancillary
                // that is no longer active are switched off again.
                String deactivateUnreferencedAncillarySubjects = "update ZSUBJECT set ZISACTIVE=0 "
                                                                 + "WHERE ZISACTIVE=1 and ZANCILLARY>0  "
                                                                 + "AND ZANCILLARY NOT IN ( "
                                                                 + "SELECT ZIDMTRIP "
                                                                 + "FROM ZANCILLARY where ZISACTIVE=1) and zsubject.zidmtrip in  "
                                                                 + "( select distinct ZSUBJECTCONFITEM.zsubject from zguide  left join ZSUBJECTCONFITEM on ZSUBJECTCONFITEM.ZSUBJECTCONF=ZGUIDE.ZSUBJECTCONF  left join zsubject on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject  where ZGUIDE.zsku='"+guide+"' )";

                context.execSQL( deactivateUnreferencedAncillarySubjects );

                context.flush();

                // copies the affiliate id and sub id of the main voyage's matching active item
                // into each ancillary; an ancillary with no matching item gets NULL from the
                // scalar subqueries.
                String updateQuery = "update zancillary "
                                     + "set ZAFFILIATE_ID=(select ZAFFILIATEID from zactiveitem where zvoyageid=( select zvoyage.zidmtrip from zvoyage where zvoyage.zismain=1 limit 1) "
                                     + "and zactiveitemtype='" + ActiveItem.typeAncillary + "' and zancillary.zidmtrip=zactiveitem.zidmtrip ), "
                                     + "ZAFFILIATE_SUB_ID=(select ZAFFILIATESUBID from zactiveitem where zvoyageid=( select zvoyage.zidmtrip from zvoyage where zvoyage.zismain=1 limit 1) "
                                     + "and zactiveitemtype='" + ActiveItem.typeAncillary + "' and zancillary.zidmtrip=zactiveitem.zidmtrip  )";

                context.execSQL(updateQuery );

            }
            catch(Exception e ) { return null; }
        }
        else{
            try {
                // local-only activates just the subjects of this guide's subject configuration,
                // while the other case activates all subjects.
                if(isLocalOnly){
                    String field_update = "update zsubject set zisactive=1 where  ZISACTIVE!=1  and zsubject.zidmtrip in ( select distinct ZSUBJECTCONFITEM.zsubject from zguide  left join ZSUBJECTCONFITEM on ZSUBJECTCONFITEM.ZSUBJECTCONF=ZGUIDE.ZSUBJECTCONF  left join zsubject on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject where ZGUIDE.zsku='" + guide + "' )";
                    context.execSQL( field_update );
                }
                else{
                    String field_update = "update zsubject set zisactive=1 where zisactive!=1 ";
                    context.execSQL( field_update );
                }
            }
            catch( Exception e ) { return null; }
        }
        
        try {
            // hides the active, not yet hidden pois with a positive id in this guide's cities
            // whose category is not among the guide's subject configuration categories; failures
            // are ignored.
            String hiddenUpdate = "update zpoi set "
                                  + "zhidden=1 "
                                  + "where  zpoi.zidmtrip>0  and "
                                  + "zpoi.z_pk in ( "
                                  + "SELECT zpoi.z_pk  FROM ZGUIDE LEFT JOIN ZCITY CITY ON CITY.zguide = zguide.zidmtrip LEFT JOIN ZPOI ON ZPOI.ZCITY = CITY.zidmtrip "
                                  + "WHERE  ZGUIDE.zsku='"+guide+"' "
                                  + " and"
                                  + " zpoi.zidmtrip>0 "
                                  + " AND"+""+" ZPOI.ZISACTIVE = 1 "
                                  + " AND ifnull(zpoi.ZHIDDEN, 0) != 1 "
                                  + " and zpoi.zcategory not in "
                                  + " ( "
                                  + "SELECT zsubjectconfcategoryitem.ZCATEGORY "
                                  + " FROM ZGUIDE "
                                  + " left join zsubjectconfcategoryitem on zsubjectconfcategoryitem.zsubjectconf=zguide.zsubjectconf "
                                  + " WHERE  ZGUIDE.zsku='"+guide+"' ))";
            context.execSQL( hiddenUpdate );
            context.flush();
        }
        catch(Exception e ){
            
        }
        
        // null on every path, also after the early returns of the failing update blocks.
        return null;
    }

    /**
     * parses the downloaded language configuration string and imports it without checking for a
     * blank result.
     */
    static Task importLanguageConf( BindContext tripContext, Task task ) throws Exception {
        LanguageConf.importJson( (String) task.getResult(), tripContext );
        return null;
    }

    /**
     * downloads and imports the guide-wide configuration files, passing
     * the incoming task on
     */
    static Task syncConfigurations( GuideConfig config, HashMap records, String sessionToken, BindContext tripContext, String serverURL, CancelCheck check, DownloadItem item, String service, double[] totalEstimate, Task task ) {
        // the previous task's result must be the array of language codes; it is passed to every
        // multi-language query below.
        String[] languageCodes = (String[]) task.getResult();
        if( (check!=null) && (item!=null) ) {
            totalEstimate[1] = totalEstimate[1] + 1;
            check.updateProgress(totalEstimate, service, item);
        }
        // the price category conf is queried for all codes with a conf importer and a language
        // importer.
        CityFilterQuery.build( records, config.price_category_conf, "price_category_conf", "", languageCodes, new PriceCategoryImporter( tripContext ), new PriceCategoryLanguageImporter( tripContext ), sessionToken, tripContext );
        if( (check!=null) && (item!=null) ) {
            totalEstimate[1] = totalEstimate[1] + 1;
            check.updateProgress(totalEstimate, service, item);
        }
        
        // the screen item chain is kept in a variable, and its record step is attached to it
        // afterwards, which gives the same order as chaining directly.
        Task screenItemTask = CityFilterQuery.build( config.screen_item_conf, sessionToken, records, config.screen_item_conf!=null ? config.screen_item_conf.id : -1, "screen_item_conf", false, "", tripContext )
            .onSuccessTask(new ScreenItemImporter( tripContext ))
            .continueWithTask(CityFilterQuery.build(tripContext));
        screenItemTask.continueWithTask(CityFilterQuery.build( config.screen_item_conf, config.screen_item_conf!=null ? config.screen_item_conf.id : -1, "screen_item_conf", -1, -1, false, "", tripContext, records ));
        if( (check!=null) && (item!=null) ) {
            totalEstimate[1] = totalEstimate[1] + 1;
            check.updateProgress(totalEstimate, service, item);
        }
        
        // tag conf and its per-language translations use the same multi-language overload as the
        // price categories.
        CityFilterQuery.build( records, config.tag_conf, "tag_conf", "", languageCodes, new TagConfImporter( tripContext ), new TagConfLanguageImporter( tripContext ), sessionToken, tripContext );
        if( (check!=null) && (item!=null) ) {
            totalEstimate[1] = totalEstimate[1] + 1;
            check.updateProgress(totalEstimate, service, item);
        }
        
        // one query per sort key node; a null array skips the loop and only the progress step is
        // counted.
        for( int index = 0; config.sort_key_conf != null && index < config.sort_key_conf.length; index++ ) {
            CityFilterQuery.build( records, config.sort_key_conf[index], "sort_key_conf", "", languageCodes, new SortKeyImporter( tripContext ), new SortKeyLanguageImporter( tripContext ), sessionToken, tripContext );
        }
        if( (check!=null) && (item!=null) ) {
            totalEstimate[1] = totalEstimate[1] + 1;
            check.updateProgress(totalEstimate, service, item);
        }
        
        // same pattern as the screen items, but with the flag argument set to true and a
        // SourceConfImporter.
        Task sourceTask = CityFilterQuery.build( config.source_conf, sessionToken, records, config.source_conf!=null ? config.source_conf.id : -1, "source_conf", true, "", tripContext )
            .onSuccessTask(new SourceConfImporter( tripContext ))
            .continueWithTask(CityFilterQuery.build(tripContext));
        sourceTask.continueWithTask(CityFilterQuery.build( config.source_conf, config.source_conf!=null ? config.source_conf.id : -1, "source_conf", -1, -1, true, "", tripContext, records ));
        if( (check!=null) && (item!=null) ) {
            totalEstimate[1] = totalEstimate[1] + 1;
            check.updateProgress(totalEstimate, service, item);
        }
        
        // period types and their per-language translations.
        CityFilterQuery.build( records, config.period_type_conf, "period_type_conf", "", languageCodes, new PeriodTypeImporter( tripContext ), new PeriodTypeLanguageImporter( tripContext ), sessionToken, tripContext );
        if( (check!=null) && (item!=null) ) {
            totalEstimate[1] = totalEstimate[1] + 1;
            check.updateProgress(totalEstimate, service, item);
        }
        
        // article categories and their per-language names.
        CityFilterQuery.build( records, config.articleCategoryConf, "article_category_conf", "", languageCodes, new ArticleCategoryImporter( tripContext ), new ArticleCategoryLanguageImporter( tripContext ), sessionToken, tripContext );
        if( (check!=null) && (item!=null) ) {
            totalEstimate[1] = totalEstimate[1] + 1;
            check.updateProgress(totalEstimate, service, item);
        }
        
        // the subject conf is the last step and gets no progress increment of its own; its
        // language importer also receives the server URL.
        CityFilterQuery.build( records, config.subject_conf, "subject_conf", "", languageCodes, new SubjectConfImporter( tripContext ), new SubjectConfLanguageImporter( serverURL, tripContext ), sessionToken, tripContext );
        // returns the incoming task so the next continuation sees the same result.
        return task;
    }

    /**
     * tells the context the update for this server is finished and passes the task on unchanged.
     */
    static Task finishGuideUpdate( BindContext tripContext, String serverURL, Task task ) {
        tripContext.finishUpdate( serverURL );
        return task;
    }

    /**
     * downloads the main file, then updates the active state and
     * synchronises the cities and the remaining files
     */
    static Object runMainSync( GuideConfig config, CancelCheck check, HashMap records, String serverURL, String sessionToken, BindContext tripContext, boolean isMainPass, boolean citiesMainPass, boolean isServerReachable, boolean isPreshow, boolean citiesServerReachable, boolean citiesLocalOnly, DownloadItem item, String service, double[] totalEstimate, Task task ) {
        // a cancelled check stops before the main file is queried.
        if( (check!=null) && !check.isActive() ) {
            return null;
        }
        // the previous result is itself a Task whose result is the language code array, so two
        // getResult calls are needed.
        String[] languageCodes = (String[]) ((Task) task.getResult()).getResult();
        if( (check!=null) && (item!=null) ) {
            totalEstimate[1] = totalEstimate[1] + 1;
            check.updateProgress(totalEstimate, service, item);
        }
        // main file chain: import, context step, default language update, context step, record
        // step, then the active state and the city sync. Because the last two use onSuccessTask, a
        // failure earlier in the chain skips both, while the continueWithTask steps run in any
        // case.
        CityFilterQuery.build( config.main, sessionToken, records, -1, "main", null, -1, -1, false, serverURL, tripContext )
            .onSuccessTask(new MainImporter( tripContext ))
            .continueWithTask(CityFilterQuery.build(tripContext))
            .continueWithTask(new DefaultLanguageUpdater( tripContext, serverURL ))
            .continueWithTask(CityFilterQuery.build(tripContext))
            .continueWithTask(CityFilterQuery.build( config.main, -1, "main", null, -1, -1, false, serverURL, tripContext, records ))
            .onSuccessTask(new ActiveStateUpdater( tripContext, isPreshow, isServerReachable, serverURL ))
            .onSuccessTask(new CitySyncTask( config, records, languageCodes, serverURL, sessionToken, tripContext, isMainPass, citiesMainPass, isServerReachable, citiesServerReachable, citiesLocalOnly, check, item, service, totalEstimate ));
        // returns without waiting for the chain; its results come only through the continuations.
        return null;
    }

    /**
     * a blank download is skipped, otherwise the string is parsed as a JSON object for
     * PriceCategory.
     */
    static Task importPriceCategoryConf( BindContext tripContext, Task task ) throws Exception {
        String result = (String) task.getResult();
        if( !AppUtils.isBlank(result) ) {
            PriceCategory.importJson( new JSONObject(result), tripContext );
        }
        return null;
    }

    /**
     * the per-language file is passed to PriceCategory as a raw string, with no blank check.
     */
    static Task importPriceCategoryLanguage( BindContext tripContext, Task task ) throws Exception {
        PriceCategory.importJson( (String) task.getResult(), tripContext );
        return null;
    }

    /**
     * passes the raw screen item JSON string to ScreenItem without a blank check.
     */
    static Task importScreenItemConf( BindContext tripContext, Task task ) throws Exception {
        ScreenItem.importJson( (String) task.getResult(), tripContext );
        return null;
    }

    /**
     * tags are imported from the raw string through Tag.importTags.
     */
    static Task importTagConf( BindContext tripContext, Task task ) throws Exception {
        Tag.importTags( (String) task.getResult(), tripContext );
        return null;
    }

    /**
     * tag translations are stored under the type name "Tag".
     */
    static Task importTagLanguage( BindContext tripContext, Task task ) throws Exception {
        Translation.importTranslations( (String) task.getResult(), "Tag", tripContext );
        return null;
    }

    /**
     * sort keys are imported from the raw JSON string.
     */
    static Task importSortKeyConf( BindContext tripContext, Task task ) throws Exception {
        SortKey.importJson( (String) task.getResult(), tripContext );
        return null;
    }

    /**
     * sort key translations are stored under the type name "SortKey".
     */
    static Task importSortKeyLanguage( BindContext tripContext, Task task ) throws Exception {
        Translation.importTranslations( (String) task.getResult(), "SortKey", tripContext );
        return null;
    }

    /**
     * sources are imported from the raw JSON string without a blank check.
     */
    static Task importSourceConf( BindContext tripContext, Task task ) throws Exception {
        Source.importJson( (String) task.getResult(), tripContext );
        return null;
    }

    /**
     * period types are imported from the raw JSON string.
     */
    static Task importPeriodTypeConf( BindContext tripContext, Task task ) throws Exception {
        PeriodType.importJson( (String) task.getResult(), tripContext );
        return null;
    }

    /**
     * period type translations are stored under the type name "PeriodType".
     */
    static Task importPeriodTypeLanguage( BindContext tripContext, Task task ) throws Exception {
        Translation.importTranslations( (String) task.getResult(), "PeriodType", tripContext );
        return null;
    }

    /**
     * a blank download is skipped, otherwise the string is parsed into a JSONObject for
     * ArticleCategory.
     */
    static Task importArticleCategoryConf( BindContext tripContext, Task task ) throws Exception {
        String result = (String) task.getResult();
        if( !AppUtils.isBlank(result) ) {
            ArticleCategory.importJson( new JSONObject(result), tripContext );
        }
        return null;
    }

    /**
     * per-language article category names are imported from the raw string.
     */
    static Task importArticleCategoryLanguage( BindContext tripContext, Task task ) throws Exception {
        ArticleCategoryLanguage.importJson( (String) task.getResult(), tripContext );
        return null;
    }

    /**
     * a blank download is skipped, otherwise the subjects are imported from the string.
     */
    static Task importSubjectConf( BindContext tripContext, Task task ) throws Exception {
        String result = (String) task.getResult();
        if( !AppUtils.isBlank(result) ) {
            Subject.importSubjects( result, tripContext );
        }
        return null;
    }

    /**
     * parses without a blank check, so an empty result makes the JSONObject constructor throw and
     * fails the task.
     */
    static Task importSubjectLanguage( BindContext tripContext, Task task ) throws Exception {
        Subject.importSubjectTree( new JSONObject((String) task.getResult()), tripContext );
        return null;
    }

    /**
     * marks the first language of the guide as default when none is
     */
    static Task updateDefaultLanguage( BindContext tripContext, String guide ) throws Exception {
        // escape quotes for the SQL literals below
        guide = guide != null ? guide.replace("'", "''") : null;
        // sets the default flag on the item returned first by the limit 1 subquery of this guide's
        // language conf, and only when no item of that conf already has the default flag.
        tripContext.execSQL( "update ZLANGUAGECONFITEM set zdefaultlanguage=1 where  ( select ZLANGUAGECONFITEM.zidmtrip from zguide  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=zguide.ZLANGUAGECONF  where zguide.zsku='"
                + guide
                + "' and  ZLANGUAGECONFITEM.zdefaultlanguage=1  limit 1 ) is null  and zidmtrip=( select ZLANGUAGECONFITEM.zidmtrip from zguide  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=zguide.ZLANGUAGECONF  where zguide.zsku='"
                + guide + "'  limit 1)" );
        return null;
    }

    /**
     * a blank download is skipped, otherwise the guide pois are imported from the string.
     */
    static Task importGuidePois( BindContext tripContext, Task task ) throws Exception {
        if( !AppUtils.isBlank((String) task.getResult()) ) {
            Poi.importGuidePois( (String) task.getResult(), tripContext );
        }
        return null;
    }

    /**
     * the per-language guide poi file is imported as poi categories, skipping blank downloads.
     */
    static Task importGuidePoiLanguage( BindContext tripContext, Task task ) throws Exception {
        String result = (String) task.getResult();
        if( !AppUtils.isBlank(result) ) {
            Poi.importCategories( result, tripContext );
        }
        return null;
    }

    /**
     * no blank check; the raw result, the server URL and the preview flag are passed to
     * Poi.importPreviewPois.
     */
    static Task importPreviewPois( String serverURL, BindContext tripContext, boolean isPreview, Task task ) {
        Poi.importPreviewPois( (String) task.getResult(), serverURL, tripContext, isPreview );
        return null;
    }

    /**
     * a blank download is skipped; otherwise the parsed object feeds three imports in turn:
     * articles, ancillary translations and tag translations.
     */
    static Task importLanguage( BindContext tripContext, CancelCheck check, Task task ) throws Exception {
        String result = (String) task.getResult();
        if( !AppUtils.isBlank(result) ) {
            JSONObject object = new JSONObject(result);
            new Diagnostics((char) 0);
            Article.importJson( object, tripContext );
            Translation.importAncillaryTranslations( object, tripContext );
            // the tag import takes a string, so the parsed object is serialised again.
            Translation.importTranslations( object.toString(), "Tag", tripContext );
        }
        return null;
    }

    /**
     * currencies are imported from the raw JSON string without a blank check.
     */
    static Task importCurrency( BindContext tripContext, Task task ) throws Exception {
        Currency.importJson( (String) task.getResult(), tripContext );
        return null;
    }

    /**
     * a blank download is skipped, otherwise the string is parsed into a JSONObject for Article.
     */
    static Task importArticles( BindContext tripContext, Task task ) throws Exception {
        String result = (String) task.getResult();
        if( !AppUtils.isBlank(result) ) {
            Article.importJson( new JSONObject(result), tripContext );
        }
        return null;
    }

    /**
     * the article content import also receives the server URL, and blank downloads are skipped.
     */
    static Task importArticleLanguage( String serverURL, BindContext tripContext, Task task ) throws Exception {
        String result = (String) task.getResult();
        if( !AppUtils.isBlank(result) ) {
            ArticleContent.importJson( new JSONObject(result), serverURL, tripContext );
        }
        return null;
    }

    /**
     * poi relations are imported from the parsed object, skipping blank downloads.
     */
    static Task importPoiRelations( BindContext tripContext, Task task ) throws Exception {
        String result = (String) task.getResult();
        if( !AppUtils.isBlank(result) ) {
            PoiRelation.importJson( new JSONObject(result), tripContext );
        }
        return null;
    }

    /**
     * the street file's timestamp is set to the current Unix time only after a non-blank import
     * succeeds.
     */
    static Task importStreetNames( String serverURL, BindContext tripContext, ConfigFile streetFile, Task task ) throws Exception {
        String result = (String) task.getResult();
        if( !AppUtils.isBlank(result) ) {
            StreetName.importJson( new JSONObject(result), serverURL, tripContext );
            streetFile.timestamp = AppUtils.currentUnixSeconds();
        }
        return null;
    }

    /**
     * same as importStreetNames, but for station names and the station file.
     */
    static Task importStationNames( String serverURL, BindContext tripContext, ConfigFile stationFile, Task task ) throws Exception {
        String result = (String) task.getResult();
        if( !AppUtils.isBlank(result) ) {
            StationName.importJson( new JSONObject(result), serverURL, tripContext );
            stationFile.timestamp = AppUtils.currentUnixSeconds();
        }
        return null;
    }

}
