/*
 * Describes a multivariant playlist: variants plus audio, subtitle and other renditions, a merged
 * list of every distinct URI they reference, and metadata. copy narrows it to a set of stream keys
 * by keeping only variants, audios and subtitles whose group and index match a key, and builds a
 * fresh instance through the same constructor.
 */
package app.playlist;

import android.net.Uri;

import com.google.android.exoplayer2.Format;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import version.Version;

public final class MasterPlaylist extends BasePlaylist {

    /**
     * Shared empty instance; its muxed audio format is null and every list or map is empty.
     */
    public static final MasterPlaylist EMPTY = new MasterPlaylist(
            "",
            Collections.emptyList(),
            Collections.emptyList(),
            Collections.emptyList(),
            Collections.emptyList(),
            Collections.emptyList(),
            Collections.emptyList(),
            null,
            Collections.emptyList(),
            false,
            Collections.emptyMap(),
            Collections.emptyList()
    );

    /**
     * Distinct URIs in first-seen order: variants first, then videos, audios, subtitles and closed
     * captions.
     */
    public final List<Uri> allUris;
    public final List<GeometryInfo> variants;
    public final List<RenditionInfo> audios;
    public final List<RenditionInfo> subtitles;
    public final List<Format> closedCaptionFormats;
    public final Format muxedAudioFormat;
    public final Map<String, String> extraMetadata;
    public final List sessionKeys;

    public MasterPlaylist(
            String baseUri,
            List tags,
            List<GeometryInfo> variants,
            List<RenditionInfo> videos,
            List<RenditionInfo> audios,
            List<RenditionInfo> subtitles,
            List<RenditionInfo> closedCaptions,
            Format muxedAudioFormat,
            List<Format> closedCaptionFormats,
            boolean hasIndependentSegments,
            Map<String, String> extraMetadata,
            List sessionKeys) {
        super(baseUri, tags, hasIndependentSegments);
        // Linear contains() checks make merging quadratic in the URI count but keep only the first
        // occurrence; a null URI is kept at most once.
        ArrayList<Uri> urisList = new ArrayList<>();
        for (int i = 0; i < variants.size(); i++) {
            Uri uri = variants.get(i).uri;
            if (!urisList.contains(uri)) {
                urisList.add(uri);
            }
        }
        addUniqueUris(videos, urisList);
        addUniqueUris(audios, urisList);
        addUniqueUris(subtitles, urisList);
        addUniqueUris(closedCaptions, urisList);
        this.allUris = Collections.unmodifiableList(urisList);
        this.variants = Collections.unmodifiableList(variants);
        Collections.unmodifiableList(videos);
        this.audios = Collections.unmodifiableList(audios);
        this.subtitles = Collections.unmodifiableList(subtitles);
        Collections.unmodifiableList(closedCaptions);
        this.muxedAudioFormat = muxedAudioFormat;
        // A null closedCaptionFormats stays null rather than becoming an empty list.
        this.closedCaptionFormats = closedCaptionFormats != null ? Collections.unmodifiableList(closedCaptionFormats) : null;
        this.extraMetadata = Collections.unmodifiableMap(extraMetadata);
        this.sessionKeys = Collections.unmodifiableList(sessionKeys);
    }

    public static void addUniqueUris(List<RenditionInfo> renditionInfos, ArrayList<Uri> uris) {
        for (int i = 0; i < renditionInfos.size(); i++) {
            Uri uri = renditionInfos.get(i).uri;
            if (!uris.contains(uri)) {
                uris.add(uri);
            }
        }
    }

    /**
     * Keeps item i when some version has minor equal to group and patch equal to i; items stay in
     * their own order and each is added once. Example: versions (minor 1, patch 2) and (minor 0,
     * patch 0) with group 1 keep only items[2].
     */
    public static <T> ArrayList<T> filterByGroup(List<T> items, int group, List<Version> versions) {
        ArrayList<T> filteredItems = new ArrayList<>(versions.size());
        for (int i = 0; i < items.size(); i++) {
            T item = items.get(i);
            for (int j = 0; j < versions.size(); j++) {
                Version version = versions.get(j);
                if (version.minor == group && version.patch == i) {
                    filteredItems.add(item);
                    break;
                }
            }
        }
        return filteredItems;
    }

    @Override
    public final Object copy(List streamKeys) {
        // Groups 0, 1 and 2 select variants, audios and subtitles; videos and closed captions are
        // empty in the copy.
        ArrayList<GeometryInfo> variants = filterByGroup(this.variants, 0, streamKeys);
        List<RenditionInfo> videos = Collections.emptyList();
        ArrayList<RenditionInfo> audios = filterByGroup(this.audios, 1, streamKeys);
        ArrayList<RenditionInfo> subtitles = filterByGroup(this.subtitles, 2, streamKeys);
        List<RenditionInfo> closedCaptions = Collections.emptyList();
        return new MasterPlaylist(baseUri, tags, variants, videos, audios, subtitles,
                closedCaptions, muxedAudioFormat, closedCaptionFormats,
                hasIndependentSegments, extraMetadata, sessionKeys);
    }
}
