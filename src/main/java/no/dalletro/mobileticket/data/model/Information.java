/*
 * A notice item with title, body, link, image address, a date range, category and priority, all
 * kept as raw strings. Every field carries @Expose, so Gson fills it even when configured to skip
 * unannotated fields. Nothing here parses the dates or ranks the priority.
 */
package no.dalletro.mobileticket.data.model;

import com.google.gson.annotations.Expose;

public class Information {
    @Expose
    private String title;

    @Expose
    private String body;

    @Expose
    private String link;

    @Expose
    private String imageUrl;

    @Expose
    private String startDate;

    @Expose
    private String endDate;

    @Expose
    private String category;

    @Expose
    private String priority;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getPriority() {
        return priority;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }
}
