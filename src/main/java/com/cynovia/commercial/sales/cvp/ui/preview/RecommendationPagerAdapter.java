/*
 * Computes, in the background, up to 12 documents related to a given document and splits them into
 * pages of four. For each wizard step it loads the given document's tag ids in that step's
 * category, then gathers candidate ids from the categories in reverse step order. Each candidate
 * is scored by the tags it shares per category, with weights growing tenfold, and ranked by score
 * and then id. When the task finishes, its pages replace the empty list, and an empty result hides
 * the filter panel's view pager. Each page is a RecommendationPageView built from the
 * row_viewpager_grid layout, and that object is the page key matched against the pager's child
 * view.
 */
package com.cynovia.commercial.sales.cvp.ui.preview;

import android.support.v4.view.ViewPager;
import android.support.v4.view.s;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;

import com.cynovia.commercial.sales.cvp.util.IsolatedAsyncTask;
import com.cynovia.commercial.sales.cvp.db.dao.StepWizardRepo;
import com.cynovia.commercial.sales.cvp.db.document.PublicDocumentVersionDao;
import com.cynovia.commercial.sales.cvp.db.models.StepWizard;
import com.cynovia.commercial.sales.cvp.db.models.document.AbstractDocument;
import com.cynovia.commercial.sales.cvp.db.models.document.PublicDocumentVersion;
import com.cynovia.commercial.sales.cvp.ui.folderactivity.FolderActivity;
import com.cynovia.sitibv.distributor.sales.cvp.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class RecommendationPagerAdapter extends s
{
    /**
     * One page's documents, copied into an array from a sublist of at most four.
     */
    public final class DocumentGroup
    {

        public final PublicDocumentVersion[] getDocuments()
        {
            return documents;
        }

        private PublicDocumentVersion documents[];

        public DocumentGroup(List<PublicDocumentVersion> list)
        {
            super();
            documents = list.toArray(new PublicDocumentVersion[list.size()]);
        }
    }


    public RecommendationPagerAdapter(final AbstractDocument abstractdocument, final FolderActivity folderactivity)
    {
        super();
        itemsPerPage = 4;
        pages = new ArrayList<DocumentGroup>();
        activity = folderactivity;
        inflater = activity.getLayoutInflater();
        (new IsolatedAsyncTask() {

            @Override
            protected final Object doInBackground(Object aobj[])
            {
                PublicDocumentVersion publicdocumentversion = abstractdocument.asPublicDocumentVersion();
                Map<Integer, Integer[]> tagsByCategory = new HashMap<Integer, Integer[]>();
                // tagsByCategory maps each wizard step's category id to the given document's tag
                // ids in that category.
                StepWizard astepwizard[] = StepWizardRepo.getAll();
                for (int i = 0; i < astepwizard.length; i++)
                {
                    StepWizard stepwizard = astepwizard[i];
                    tagsByCategory.put(stepwizard.getCategoryId(), PublicDocumentVersionDao.getTagIdsByCategory(publicdocumentversion.getId(), stepwizard.getCategoryId()));
                }

                // Candidates are collected from the last wizard step backwards until 12 ids are reached
                List<Integer> documentIds = new ArrayList<Integer>();
                // The size is checked only before each batch, so the list can pass 12: batches of
                // 8 and then 7 stop at 15.
                for (int k1 = astepwizard.length - 1; k1 >= 0; k1--)
                {
                    StepWizard stepwizard1 = astepwizard[k1];
                    if (documentIds.size() >= 12)
                    {
                        break;
                    }
                    documentIds.size();
                    documentIds.addAll(Arrays.asList(PublicDocumentVersionDao.getDocumentIdsByTagAndCategory(abstractdocument.getId(), stepwizard1.getCategoryId())));
                }

                // Map keys remove ids that were gathered from more than one category.
                Map<Integer, List<Integer>> map = PublicDocumentVersionDao.getTagIdsByDocumentIds(documentIds.toArray(new Integer[documentIds.size()]));
                final Map<Integer, Double> points = new HashMap<Integer, Double>();
                // Each further category weighs ten times as much as the one before
                for (Integer key : map.keySet())
                {
                    int l = key.intValue();
                    // The given document is never recommended to itself.
                    if (publicdocumentversion.getId() != l)
                    {
                        double weight = 1.0D;
                        // d2 is a running total that is written to points after each category, so
                        // the stored value ends as the full score. Categories are taken in the
                        // HashMap's iteration order. Example: 2 shared tags in the first category
                        // visited and 1 in the second score 2×1 + 1×10 = 12.
                        double d2 = 0.0D;
                        HashSet<Integer> hashset = new HashSet<Integer>(map.get(Integer.valueOf(l)));
                        for (Map.Entry<Integer, Integer[]> entry : tagsByCategory.entrySet())
                        {
                            Integer[] tags = entry.getValue();
                            if (tags.length >= 0)
                            {
                                for (Integer integer : tags)
                                {
                                    if (hashset.contains(integer))
                                    {
                                        d2 += weight;
                                    }
                                }
                            }
                            points.put(Integer.valueOf(l), Double.valueOf(d2));
                            weight = 10.0D * weight;
                        }
                    }
                }

                List<Map.Entry<Integer, Double>> entries = new ArrayList<Map.Entry<Integer, Double>>(points.entrySet());
                // Orders by higher points first and, on equal points, by lower id first.
                Collections.sort(entries, new Comparator<Map.Entry<Integer, Double>>() {

                    @Override
                    public final int compare(Map.Entry<Integer, Double> entry, Map.Entry<Integer, Double> entry1)
                    {
                        if (entry.getValue().compareTo(entry1.getValue()) == 0)
                        {
                            return entry.getKey().intValue() - entry1.getKey().intValue();
                        } else
                        {
                            return (int)(entry1.getValue().doubleValue() - entry.getValue().doubleValue());
                        }
                    }
                });
                List<Integer> topIds = new ArrayList<Integer>();
                // Keeps the first 12 ranked ids, or all of them if there are fewer.
                for (int k = 0; k < entries.size() && k < 12; k++)
                {
                    topIds.add(entries.get(k).getKey());
                }

                // Points are attached again and the same ranking is reapplied, so the pages follow
                // score order whatever order getByIds returns.
                List<PublicDocumentVersion> recommended = Arrays.asList(PublicDocumentVersionDao.getByIds(topIds.toArray(new Integer[topIds.size()])));
                for (PublicDocumentVersion version : recommended)
                {
                    version.setPoints(points.get(version.getId()));
                }
                Collections.sort(recommended, new Comparator<PublicDocumentVersion>() {

                    @Override
                    public final int compare(PublicDocumentVersion version, PublicDocumentVersion version1)
                    {
                        if (version.getPoints() == version1.getPoints())
                        {
                            return version.getId() - version1.getId();
                        } else
                        {
                            return (int)(version1.getPoints() - version.getPoints());
                        }
                    }
                });
                List<DocumentGroup> groups = new ArrayList<DocumentGroup>();
                if (recommended.size() > 0)
                {
                    // Groups of four over at most 12 items: 10 recommendations give slices 0–3,
                    // 4–7 and 8–9, which makes three pages.
                    for (int l1 = 0; l1 < Math.min(recommended.size(), 12); l1 += 4)
                    {
                        int end = Math.min(l1 + 4, recommended.size());
                        groups.add(new DocumentGroup(recommended.subList(l1, end)));
                    }

                }
                return groups;
            }

            @Override
            protected final void onPostExecute(Object obj)
            {
                // An empty result hides the filter panel's pager, but the empty list is still
                // installed, so the adapter reports zero pages.
                List<DocumentGroup> list = (List<DocumentGroup>)obj;
                if (list.size() == 0)
                {
                    folderactivity.getFilterPanel().hideViewPager();
                }
                pages = list;
                RecommendationPagerAdapter.this.b();
            }
        }).start(new Void[0]);
    }

    /**
     * Removes the grid of the given page object from the pager.
     */
    @Override
    public final void a(View view, Object obj)
    {
        ((ViewPager)view).removeView(((RecommendationPageView)obj).getView());
    }

    /**
     * Inflates a fresh grid for each page, binds group i to it, adds it to the pager at index 0,
     * and returns the page object as the key.
     */
    @Override
    public final Object a(View view, int i)
    {
        RecommendationPageView recommendationpageview = new RecommendationPageView((GridView)inflater.inflate(R.layout.row_viewpager_grid, null));
        recommendationpageview.bind(pages.get(i), activity);
        ((ViewPager)view).addView(recommendationpageview.getView(), 0);
        return recommendationpageview;
    }

    @Override
    public final int a()
    {
        return pages.size();
    }

    /**
     * A view matches a page key only if it is that page's own grid.
     */
    @Override
    public final boolean b(View view, Object obj)
    {
        return view == ((RecommendationPageView)obj).getView();
    }

    private final int itemsPerPage;
    /**
     * Empty until the background task finishes, then replaced as a whole.
     */
    private List<DocumentGroup> pages;
    private LayoutInflater inflater;
    private FolderActivity activity;
}
