/*
 * Bundles one tab's default and selected image and text, plus an optional badge. JTabItem reads it
 * to draw each state. Fields can be filled through the full constructor, through the setters, or
 * through Builder.
 */
package org.devio.jtabbar;

public class JTabEntity {

    private JImage defaultImage;
    private JImage selectedImage;
    private JText defaultText;
    private JText selectedText;
    /**
     * Optional: JTabItem skips it when null, unlike the images and texts.
     */
    private JBadge badge;


    /**
     * Leaves every field null. JTabItem calls methods on both images and both texts without
     * checking for null, so all four must be set before the entity reaches it.
     */
    public JTabEntity() {
    }

    public JTabEntity(JImage defaultImage, JImage selectedImage, JText defaultText, JText selectedText, JBadge badge) {
        this.defaultImage = defaultImage;
        this.selectedImage = selectedImage;
        this.defaultText = defaultText;
        this.selectedText = selectedText;
        this.badge = badge;
    }

    public JImage getDefaultImage() {
        return defaultImage;
    }

    public void setDefaultImage(JImage defaultImage) {
        this.defaultImage = defaultImage;
    }

    public JImage getSelectedImage() {
        return selectedImage;
    }

    public void setSelectedImage(JImage selectedImage) {
        this.selectedImage = selectedImage;
    }

    public JText getDefaultText() {
        return defaultText;
    }

    public void setDefaultText(JText defaultText) {
        this.defaultText = defaultText;
    }

    public JText getSelectedText() {
        return selectedText;
    }

    public void setSelectedText(JText selectedText) {
        this.selectedText = selectedText;
    }

    public JBadge getBadge() {
        return badge;
    }

    public void setBadge(JBadge badge) {
        this.badge = badge;
    }

    /**
     * Writes straight into one entity, and create returns that same instance. Builder calls made
     * after create still change it, and a second create returns the same object.
     */
    public static class Builder {
        private JTabEntity entity;

        public Builder() {
            entity = new JTabEntity();
        }

        public Builder setDefaultImage(JImage defaultImage) {
            entity.defaultImage = defaultImage;
            return this;
        }

        public Builder setSelectedImage(JImage selectedImage) {
            entity.selectedImage = selectedImage;
            return this;
        }

        public Builder setDefaultText(JText defaultText) {
            entity.defaultText = defaultText;
            return this;
        }

        public Builder setSelectedText(JText selectedText) {
            entity.selectedText = selectedText;
            return this;
        }

        public Builder setBadge(JBadge badge) {
            entity.badge = badge;
            return this;
        }

        public JTabEntity create() {
            return entity;
        }

    }

}
