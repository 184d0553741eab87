//! The app native core.
